/*
 * Sink that accepts objects one at a time and is closed once writing is done.
 */
package com.melterex.data.services;

public interface DataWriter extends AutoCloseable {
    void write(Object data) throws Exception;
    void close() throws Exception;
}
