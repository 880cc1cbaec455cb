/*
 * Checked, message-only exception that MemoryGuard throws when heap use exceeds its threshold.
 */
package com.melterex.data.secure;

public class MemoryLimitException extends Exception {
	public MemoryLimitException(String message) {
		super(message);
	}
}
