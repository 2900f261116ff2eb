package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.TreeSet;

/**
 * Collects the rows to drop from a matrix while it is being filled, and builds the matrix without
 * them at the end.
 */
public final class MatrixBuilder<R, C> {

	private final Matrix<R, C> matrix;
	private final TreeSet<Integer> removed = new TreeSet<>();

	private MatrixBuilder(Matrix<R, C> matrix) {
		this.matrix = matrix;
	}

	public static <R, C> MatrixBuilder<R, C> of(Matrix<R, C> matrix) {
		return new MatrixBuilder<>(matrix);
	}

	public void removeRow(int row) {
		removed.add(row);
	}

	/** The matrix, as it is now, without the rows marked for removal. */
	public Matrix<R, C> build() {
		if (removed.isEmpty())
			return matrix;
		int[] kept = new int[matrix.rows() - removed.size()];
		int k = 0;
		for (int i = 0; i < matrix.rows(); i++)
			if (!removed.contains(i))
				kept[k++] = i;
		return matrix.selectRows(kept);
	}
}
