/*
 * Keeps the current partition as an array of per-segment matrices that the search edits in place.
 * removeAt and insertAt replace a segment's matrix with a new selection or a longer matrix.
 * getAssignments flattens the array into a one-column table of segment numbers. copy gives the
 * search a separate array to try moves on.
 */
package com.solrirel.licensing.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.licensing9.Translation;

/**
 * A partition of the data rows into segments: one data matrix per segment. Rows are numbered
 * across the segments in segment order.
 *
 * @param <R> the row labels (observation ids)
 * @param <C> the columns (indicators)
 */
final class SegmentSolution<R, C> {

	private final Matrix<R, C>[] groups;

	SegmentSolution(Matrix<R, C>[] groups) {
		// The caller's array is kept as is, so edits made through this object show up in that
		// array.
		this.groups = groups;
	}

	/** A copy whose segments can change without changing this solution (the matrices are kept, as changes replace them). */
	public SegmentSolution<R, C> copy() {
		return new SegmentSolution<>(Arrays.copyOf(groups, groups.length));
	}

	/** The number of segments. */
	public int size() {
		return groups.length;
	}

	public Matrix<R, C> getGroup(int group) {
		return groups[group];
	}

	/** The number of rows in the segment. */
	public int sizeOf(int group) {
		return groups[group].rows();
	}

	public List<R> getGroupLabels(int group) {
		return groups[group].getRowKeys();
	}

	/**
	 * Takes the row at the position out of the segment.
	 *
	 * @return the removed row, a matrix of one row
	 */
	public Matrix<R, C> removeAt(int position, int group) {
		Matrix<R, C> segment = groups[group];
		Matrix<R, C> row = segment.selectRows(new int[] { position });
		// Keeps every position except the removed one. For a segment of 4 rows and position 1, the
		// kept rows are 0, 2 and 3. The rows after the removed one each shift down by one
		// position.
		groups[group] = segment.selectRows(IntStream.range(0, segment.rows()).filter(r -> r != position).toArray());
		return row;
	}

	/** Appends the rows at the end of the segment. */
	public void insertAt(Matrix<R, C> rows, int group) {
		// The inserted rows go last, so a single moved row sits at the new segment size minus one.
		groups[group] = groups[group].appendRows(rows);
	}

	/**
	 * The segment of every row, numbered from 1, with the rows in segment order.
	 */
	public Matrix<R, String> getAssignments() {
		List<R> labels = new ArrayList<>();
		List<Double> numbers = new ArrayList<>();
		for (int group = 0; group < groups.length; group++) {
			for (R label : groups[group].getRowKeys()) {
				labels.add(label);
				// group + 1d makes the first segment 1.0, matching the numbering from 1.
				numbers.add(group + 1d);
			}
		}
		Matrix<R, String> assignments = new Matrix<>(labels, List.of(Translation.PosAlgorithm_group.translation()));
		for (int i = 0; i < numbers.size(); i++)
			assignments.set(i, 0, numbers.get(i));
		// Reuses the corner text of the first segment; with no segments it is set to null.
		assignments.setLeftCornerDescription(groups.length > 0 ? groups[0].getLeftCornerDescription() : null);
		return assignments;
	}
}
