/*
 * Builds the starting segments in two passes. It first groups the data row indices by the segment
 * read from the help table, then selects each group's rows from the data matrix, keeping data row
 * order inside each segment.
 */
package com.solrirel.licensing.verify;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;

/**
 * The initial POS partition from a FIMIX segment assignment: each row goes to the segment FIMIX
 * assigned it to (column 0 of the assignment, numbered from 1). Rows FIMIX left unassigned go to
 * the first segment. Without an assignment the rows are cut at random.
 */
class FimixParameterFactory extends RandomCutParameterFactory {

	@Override
	@SuppressWarnings("unchecked")
	public Matrix<String, Construct2>[] createParametersWithHelp(final Matrix<String, Construct2> graph,
			final int startAt, final Matrix<String, String> helpGraph) {
		// Holds one index list per segment, startAt of them. The list at index 0 also collects
		// every row whose segment number is out of range.
		List<List<Integer>> rows = new ArrayList<>();
		for (int group = 0; group < startAt; group++)
			rows.add(new ArrayList<>());
		for (int row = 0; row < graph.rows(); row++) {
			// Row i of the help table is taken to describe row i of the data. The value is cut to
			// int and shifted to start at 0. With startAt 4, a value of 3.0 gives index 2, while 0
			// or 5 fall back to segment 0.
			int segment = (int) helpGraph.get(row, 0) - 1;
			rows.get(segment >= 0 && segment < startAt ? segment : 0).add(row);
		}
		Matrix<String, Construct2>[] segments = new Matrix[startAt];
		for (int group = 0; group < startAt; group++)
			segments[group] = graph.selectRows(rows.get(group).stream().mapToInt(Integer::intValue).toArray());
		return segments;
	}
}
