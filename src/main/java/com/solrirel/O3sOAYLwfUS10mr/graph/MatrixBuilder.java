/*
 * Records which rows to drop or keep and which columns to keep, and applies all of it when build
 * is called. The record calls only store indices, so they may come in any order. build reads the
 * wrapped matrix's current row count and filters rows, then selects the kept columns in ascending
 * index order. It may be called more than once.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.TreeSet;

/**
 * Collects the rows to drop (or the rows and columns to keep) from a matrix while it is being
 * filled, and builds the matrix from the rest at the end.
 */
public final class MatrixBuilder<R, C> {

	private final Matrix<R, C> matrix;
	/**
	 * A TreeSet, so repeated indices collapse. Removal always wins over keepRow for the same
	 * index.
	 */
	private final TreeSet<Integer> removed = new TreeSet<>();
	/**
	 * Null means no row filter; the first keepRow switches the builder into keep-only mode for
	 * rows.
	 */
	private TreeSet<Integer> keptRows;
	private TreeSet<Integer> keptColumns;

	private MatrixBuilder(Matrix<R, C> matrix) {
		this.matrix = matrix;
	}

	public static <R, C> MatrixBuilder<R, C> of(Matrix<R, C> matrix) {
		return new MatrixBuilder<>(matrix);
	}

	public void removeRow(int row) {
		removed.add(row);
	}

	/**
	 * Keeps the row: once a row is kept, the built matrix has only the kept rows (less those
	 * removed).
	 */
	public void keepRow(int row) {
		if (keptRows == null)
			keptRows = new TreeSet<>();
		keptRows.add(row);
	}

	/** Keeps the column: once a column is kept, the built matrix has only the kept columns. */
	public void keepColumn(int column) {
		if (keptColumns == null)
			keptColumns = new TreeSet<>();
		keptColumns.add(column);
	}

	/** The matrix, as it is now, without the rows marked for removal. */
	public Matrix<R, C> build() {
		Matrix<R, C> result = matrix;
		// With nothing removed and no kept rows, the matrix is returned without a selectRows call.
		// Example: 4 rows, removed {1}, kept {1, 3} selects only row 3.
		if (!removed.isEmpty() || keptRows != null)
			result = result.selectRows(java.util.stream.IntStream.range(0, matrix.rows())
					.filter(i -> !removed.contains(i) && (keptRows == null || keptRows.contains(i))).toArray());
		if (keptColumns != null)
			result = result.selectColumns(keptColumns.stream().mapToInt(Integer::intValue).toArray());
		return result;
	}
}
