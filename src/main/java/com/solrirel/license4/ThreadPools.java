/*
 * Sizes worker pools from the processor count, keeping one or two cores free but never going below
 * one thread.
 */
package com.solrirel.license4;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.solrirel.crypto.LicenseManager2;

public final class ThreadPools {

	private ThreadPools() {

	}

	public static int getWorkerCount() {
		return Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
	}

	public static int getReducedWorkerCount() {
		return Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
	}

	/**
	 * The pool size is the smaller of the user's parallel-processing preference and
	 * getWorkerCount; for example, 8 processors and a preference of 4 give 4 threads.
	 */
	public static ExecutorService newPool(final boolean fixedThread) {
		return Executors.newFixedThreadPool(Math.min(LicenseManager2.getInstance().getPreferences()
				.getMaxNumberOfProcessorsForParallelProcessing().intValue(), ThreadPools.getWorkerCount()));
	}

}
