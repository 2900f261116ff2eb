/*
 * One shared instance reads heap figures from Runtime on each sample and keeps a bounded list of
 * usage percentages. Both methods synchronize on that instance, so a sample and a history copy
 * never interleave.
 */
package com.solrirel.floatinglicense;

import java.util.ArrayList;
import java.util.List;

/**
 * Samples the memory use of the Java virtual machine and keeps the usage of the recent samples,
 * for the memory information dialog.
 */
public final class MemoryMonitor {

	private static final long MB = 1024L * 1024L;
	/** How many samples the history keeps. */
	private static final int HISTORY_SIZE = 100;

	private static final MemoryMonitor INSTANCE = new MemoryMonitor();

	private final List<Double> history = new ArrayList<>();

	/** Used and total memory in MB, and the usage of the most memory the machine may take in percent. */
	public record MemoryStats(Long usedMemory, Long totalMemory, Double usagePercent) {
	}

	private MemoryMonitor() {
	}

	public static MemoryMonitor getInstance() {
		return INSTANCE;
	}

	/** Takes a sample now and adds its usage to the history. */
	public synchronized MemoryStats sample() {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long used = total - runtime.freeMemory();
		// Usage is measured against the maximum heap, not the current total: 256 MB used of a 1024
		// MB maximum gives 25.0.
		double percent = 100.0 * used / runtime.maxMemory();
		history.add(percent);
		// At most 100 percentages stay; the 101st sample pushes out the oldest.
		if (history.size() > HISTORY_SIZE) {
			history.remove(0);
		}
		// Long division truncates, so 1.9 MB used is reported as 1.
		return new MemoryStats(used / MB, total / MB, percent);
	}

	/** The usage in percent of the samples taken, oldest first. */
	public synchronized List<Double> history() {
		return new ArrayList<>(history);
	}
}
