/*
 * A value object for a possible move of one row between segments. Its natural order puts the move
 * with the largest gain first, so a sorted list or priority queue yields the best move first.
 */
package com.solrirel.licensing.verify;

/**
 * A candidate move of one observation from its segment to the segment whose model predicts it
 * best. Moves sort by their gain, the largest first.
 */
final class RowMove implements Comparable<RowMove> {

	/** The row in the segment-ordered numbering of the solution the move was found on. */
	private final int row;
	private final String label;
	private final int sourceGroup;
	private final int targetGroup;
	/** Distance to the current segment minus the distance to the target segment. */
	private final double gain;

	RowMove(int row, String label, int sourceGroup, int targetGroup) {
		// A move made without a gain sorts as if its gain were 0.
		this(row, label, sourceGroup, targetGroup, 0d);
	}

	RowMove(int row, String label, int sourceGroup, int targetGroup, double gain) {
		this.row = row;
		this.label = label;
		this.sourceGroup = sourceGroup;
		this.targetGroup = targetGroup;
		this.gain = gain;
	}

	public int getRow() {
		return row;
	}

	public String getLabel() {
		return label;
	}

	public int getSourceGroup() {
		return sourceGroup;
	}

	public int getTargetGroup() {
		return targetGroup;
	}

	public double getGain() {
		return gain;
	}

	@Override
	public int compareTo(RowMove other) {
		// The arguments are swapped to sort in descending order. With this.gain 3.0 and other.gain
		// 1.5, compare(1.5, 3.0) is negative, so this move comes first. Double.compare ranks NaN
		// above every number, so a NaN gain sorts to the front.
		return Double.compare(other.gain, gain);
	}
}
