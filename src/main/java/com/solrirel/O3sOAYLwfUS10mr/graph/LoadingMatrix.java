/*
 * Keeps the measurement model as signed entries in a Matrix and answers which indicator rows
 * belong to a construct column, overall or by direction. The label-based methods resolve the
 * construct's column and share one row scan, and growing the model returns new matrices.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurement model: which indicators (rows) belong to which constructs (columns), and in
 * which direction. Entry (i, j) is 1 when indicator i measures construct j reflectively (an arrow
 * from the construct to the indicator) and -1 when it forms it (an arrow from the indicator to
 * the construct), 0 when they are not linked.
 */
public class LoadingMatrix<R, C> extends Matrix<R, C> {

	public LoadingMatrix(List<R> indicators, List<C> constructs) {
		super(indicators, constructs);
	}

	/** Links the indicator to the construct by an arrow from the construct to the indicator. */
	public void selectByMask(R indicator, C construct) {
		setValue(indicator, construct, 1);
	}

	/** Links the indicator to the construct by an arrow from the indicator to the construct. */
	public void markOutgoing(R indicator, C construct) {
		setValue(indicator, construct, -1);
	}

	/** The rows of all indicators linked to the construct in the column, either way. */
	public int[] getPredecessors(int column) {
		// Entry 0 selects any nonzero link, so both 1 and -1 count.
		return rowsWhere(column, 0);
	}

	/** The rows of the indicators that form the construct in the column (arrows into it). */
	public int[] getSuccessors(int column) {
		return rowsWhere(column, -1);
	}

	/** The number of indicators of the construct in the column. */
	public int getMaxRow(int column) {
		// Counts links in both directions.
		return getPredecessors(column).length;
	}

	/** The link pattern as 0/1 entries, whatever the direction. */
	public Matrix<R, C> getAdjacencyMatrix() {
		// copy returns a plain Matrix whose own array is then rewritten in place, so -1 becomes 1
		// without touching this model.
		Matrix<R, C> pattern = copy();
		double[] values = pattern.values();
		for (int i = 0; i < values.length; i++)
			values[i] = values[i] != 0 ? 1 : 0;
		return pattern;
	}

	/** Rows linked in the column: any link for 0, else those with the given entry. */
	private int[] rowsWhere(int column, int entry) {
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < rows(); i++) {
			double value = get(i, column);
			// Example: a column holding 1, -1, 0 gives rows 0 and 1 for entry 0, row 1 for -1 and
			// row 0 for 1.
			if (entry == 0 ? value != 0 : value == entry)
				rows.add(i);
		}
		return rows.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The indicators linked to the construct, either way, in row order. */
	public List<R> indicatorsOf(C construct) {
		List<R> indicators = new ArrayList<>();
		// An unknown construct gives column -1, which makes the row scan throw
		// IndexOutOfBoundsException unless there are no rows.
		for (int row : getPredecessors(columnIndex(construct)))
			indicators.add(getRowKey(row));
		return indicators;
	}

	/** A copy with the construct added as the last column, without links. */
	public LoadingMatrix<R, C> withConstruct(C construct) {
		List<C> constructs = new ArrayList<>(getColumnKeys());
		constructs.add(construct);
		return grown(getRowKeys(), constructs);
	}

	/** A copy with the indicator added as the last row, without links. */
	public LoadingMatrix<R, C> withLoading(R indicator) {
		List<R> indicators = new ArrayList<>(getRowKeys());
		indicators.add(indicator);
		return grown(indicators, getColumnKeys());
	}

	private LoadingMatrix<R, C> grown(List<R> indicators, List<C> constructs) {
		LoadingMatrix<R, C> grown = new LoadingMatrix<>(indicators, constructs);
		// Old entries keep their positions; the added row or column stays 0, and the title is not
		// carried over.
		for (int i = 0; i < rows(); i++)
			for (int j = 0; j < columns(); j++)
				grown.set(i, j, get(i, j));
		return grown;
	}

	/** The rows of the indicators measuring the construct reflectively (arrows from it). */
	public int[] reflectiveIndicators(C construct) {
		return rowsWhere(columnIndex(construct), 1);
	}

	/** The rows of all indicators linked to the construct, either way. */
	public int[] allIndicators(C construct) {
		return getPredecessors(columnIndex(construct));
	}
}
