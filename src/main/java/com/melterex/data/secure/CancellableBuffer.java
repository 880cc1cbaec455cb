/*
 * Collects items in a list guarded by the instance lock until close is called; later adds are
 * silently dropped, and getItems returns a copy taken under that lock.
 */
package com.melterex.data.secure;

import java.util.ArrayList;
import java.util.List;

public class CancellableBuffer<T> {
    private final List<T> items = new ArrayList<>();
    private volatile boolean closed = false;

    public synchronized void add(T item) {
        if (!closed) items.add(item);
    }

    public synchronized List<T> getItems() {
        return new ArrayList<>(items);
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
