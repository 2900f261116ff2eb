/*
 * Holds three flags in one static array. configure overwrites all three at once while holding the
 * class monitor.
 */
package com.solrirel.compare.ui;

/**
 * The three switches a view sets when it opens a result for comparing or saving. The code names
 * no reader of them yet; they are kept here as set.
 */
public final class CompareState {

	private static final boolean[] switches = new boolean[3];

	private CompareState() {
	}

	public static synchronized void configure(boolean first, boolean second, boolean third) {
		switches[0] = first;
		switches[1] = second;
		switches[2] = third;
	}
}
