/*
 * Samples JVM heap use through Runtime and compares it with a fraction of the maximum heap.
 * checkMemory counts its calls and measures only on multiples of checkFrequency, audit-logging and
 * throwing MemoryLimitException when used memory exceeds memoryThreshold times the max, while
 * reset restarts that count. getMemoryInfo returns a snapshot as MemoryInfo, which derives
 * megabyte figures and a usage ratio, and isMemoryHigh compares that ratio with the same threshold
 * to log without throwing.
 */
package com.melterex.data.secure;

import com.aivhub.logs.AuditLoggerUtil;

public class MemoryGuard {
	private double memoryThreshold;
	private int checkCounter = 0;
	private int checkFrequency;

	public MemoryGuard(double memoryThreshold, int checkFrequency) {
		this.memoryThreshold = memoryThreshold;
		this.checkFrequency = checkFrequency;
	}

	// Checks memory only on every checkFrequency-th call
	public void checkMemory() throws MemoryLimitException {
	    // With checkFrequency 10, calls 1 through 9 return early and call 10 measures; a
	    // checkFrequency of 0 makes the modulo throw ArithmeticException on every call.
	    checkCounter++;
	    if (checkCounter % checkFrequency != 0) {
	        return; // Skip check this iteration
	    }
	    
	    Runtime runtime = Runtime.getRuntime();
	    long maxMemory = runtime.maxMemory();
	    long usedMemory = runtime.totalMemory() - runtime.freeMemory();
	    
	    // The threshold is a fraction of the maximum heap: with 0.8 and a 1024 MB max, usage above
	    // 819.2 MB logs and throws.
	    if (usedMemory > maxMemory * memoryThreshold) {
	    	AuditLoggerUtil.log(6, 2, getClass().getName(),
    				"Memory limit exceeded! Usage: {" + (usedMemory / 1024 / 1024) + "}MB" + " / " + "{" + (maxMemory / 1024 / 1024) + "}MB", "Auto", "Auto", null);
	        throw new MemoryLimitException("Memory usage exceeded " + (memoryThreshold * 100) + "%");
	    }
	}

	// Restarts the check counter
	public void reset() {
		checkCounter = 0;
	}

	// Get current memory info
	public MemoryInfo getMemoryInfo() {
	    Runtime runtime = Runtime.getRuntime();
	    long maxMemory = runtime.maxMemory();
	    long totalMemory = runtime.totalMemory();
	    long freeMemory = runtime.freeMemory();
	    long usedMemory = totalMemory - freeMemory;

	    return new MemoryInfo(usedMemory, maxMemory);
	}

	// Check if memory usage is high
	private boolean isMemoryHigh() {
		MemoryInfo info = getMemoryInfo();
		double usage = info.getUsageRatio();
		if(usage > memoryThreshold) {
			AuditLoggerUtil.log(6, 4, getClass().getName(),
					"Memory Usage: " + (usage * 100) + "% {" + info.getUsedMB() + "}MB / {" + info.getMaxMB() + "}MB", "Auto", "Auto", null);
			return true;
		}
		return false;
	}

	public static class MemoryInfo {
		private final long used;
		private final long max;

		public MemoryInfo(long used, long max) {
			this.used = used;
			this.max = max;
		}

		public long getUsed() { return used; }
		public long getMax() { return max; }
		public long getUsedMB() { return used / 1024 / 1024; }
		public long getMaxMB() { return max / 1024 / 1024; }
		/**
		 * Used over max as a double, so 512 MB of 1024 MB gives 0.5; the megabyte getters truncate
		 * through integer division.
		 */
		public double getUsageRatio() { return (double) used / max; }
	}
}
