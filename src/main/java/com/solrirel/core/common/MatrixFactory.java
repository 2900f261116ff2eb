/*
 * Builds a Matrix keyed by the given row and column lists, then either sets one value along the
 * positional diagonal or fills every cell with it.
 */
package com.solrirel.core.common;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

/**
 * Builds labelled matrices of a given shape from a single value.
 */
public final class MatrixFactory {

	private MatrixFactory() {
	}

	/**
	 * A matrix with the value in every cell whose row and column have the same position, zero
	 * elsewhere.
	 */
	public static <R, C> Matrix<R, C> diagonal(List<R> rowKeys, List<C> columnKeys, double value) {
		Matrix<R, C> matrix = new Matrix<>(rowKeys, columnKeys);
		// Only the first min(rows, columns) positions are set, so a 3×2 matrix gets the value at
		// (0,0) and (1,1).
		for (int i = 0; i < Math.min(rowKeys.size(), columnKeys.size()); i++) {
			matrix.set(i, i, value);
		}
		return matrix;
	}

	/** A matrix with the value in every cell. */
	public static <R, C> Matrix<R, C> product(List<R> rowKeys, List<C> columnKeys, double value) {
		Matrix<R, C> matrix = new Matrix<>(rowKeys, columnKeys);
		matrix.fill(value);
		return matrix;
	}
}
