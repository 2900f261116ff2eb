/*
 * Holds a matrix of doubles in one column-major array, where entry (row, column) sits at index row
 * + column * rows; a 3x2 matrix keeps (1, 1) at 1 + 1 * 3 = 4. Shape-changing methods return new
 * matrices, while set, setColumn and copyColumn change this one in place. The type parameters
 * track row and column labels, so products compile only between matching label types.
 */
package com.solrirel.math.graph.matrix;

import java.util.Arrays;

import com.solrirel.core.Weighting;

/**
 * An unlabelled matrix of doubles stored column by column; the type parameters only tell which
 * labels its rows and columns stand for.
 */
public class DenseMatrix<R, C> {

	private final int rowCount;
	private final int columnCount;
	/**
	 * The array is shared rather than copied: the array-taking constructor and values() expose it,
	 * so writes through either one change this matrix.
	 */
	private final double[] data;

	public DenseMatrix(int rows, int columns) {
		this(rows, columns, new double[rows * columns]);
	}

	/** A matrix over column-major values. */
	public DenseMatrix(int rows, int columns, double[] values) {
		if (values.length != rows * columns)
			throw new IllegalArgumentException(values.length + " values for a " + rows + "x" + columns + " matrix");
		this.rowCount = rows;
		this.columnCount = columns;
		this.data = values;
	}

	public int rows() {
		return rowCount;
	}

	public int columns() {
		return columnCount;
	}

	public double get(int row, int column) {
		return data[row + column * rowCount];
	}

	public void set(int row, int column, double value) {
		data[row + column * rowCount] = value;
	}

	/** The values, column-major; this is the matrix's own array. */
	public double[] values() {
		return data;
	}

	public double[] columnValues(int column) {
		return Arrays.copyOfRange(data, column * rowCount, (column + 1) * rowCount);
	}

	public DenseMatrix<R, C> copy() {
		return new DenseMatrix<>(rowCount, columnCount, data.clone());
	}

	public DenseMatrix<C, R> transpose() {
		DenseMatrix<C, R> result = new DenseMatrix<>(columnCount, rowCount);
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < columnCount; j++)
				result.set(j, i, get(i, j));
		return result;
	}

	public <K> DenseMatrix<R, K> multiply(DenseMatrix<C, K> other) {
		if (columnCount != other.rowCount)
			throw new IllegalArgumentException(
					"cannot multiply " + rowCount + "x" + columnCount + " by " + other.rowCount + "x" + other.columnCount);
		DenseMatrix<R, K> result = new DenseMatrix<>(rowCount, other.columnCount);
		// The loops run over the result column by column and walk this matrix's columns
		// contiguously. A zero entry of other skips a whole column update, which saves work when
		// other is a sparse pattern matrix.
		for (int j = 0; j < other.columnCount; j++)
			for (int k = 0; k < columnCount; k++) {
				double b = other.get(k, j);
				if (b == 0)
					continue;
				for (int i = 0; i < rowCount; i++)
					result.data[i + j * rowCount] += data[i + k * rowCount] * b;
			}
		return result;
	}

	/**
	 * Matrix product in which entries of this matrix equal to the weighting's missing-value code
	 * count as zero (the mean of standardized data).
	 */
	public <K> DenseMatrix<R, K> product(DenseMatrix<C, K> other, Weighting weighting) {
		// With no weighting, or a null missing code, this falls back to the plain product.
		Double missing = weighting == null ? null : weighting.getMissingCode();
		if (missing == null)
			return multiply(other);
		// The missing code is replaced on a copy, so this matrix keeps its values; only entries of
		// this matrix are replaced, never those of other.
		DenseMatrix<R, C> complete = copy();
		for (int i = 0; i < complete.data.length; i++)
			if (complete.data[i] == missing)
				complete.data[i] = 0;
		return complete.multiply(other);
	}

	/** Element-wise product with a matrix of the same shape. */
	public DenseMatrix<R, C> multiplyBy(DenseMatrix<R, C> other) {
		if (other.rowCount != rowCount || other.columnCount != columnCount)
			throw new IllegalArgumentException("shapes differ");
		DenseMatrix<R, C> result = new DenseMatrix<>(rowCount, columnCount);
		for (int i = 0; i < data.length; i++)
			result.data[i] = data[i] * other.data[i];
		return result;
	}

	/**
	 * The block of the given columns and rows: entry (i, j) of the result is entry (rows[i],
	 * columns[j]) of this matrix.
	 */
	public DenseMatrix<R, C> submatrix(int[] columns, int[] rows) {
		// The parameter order is columns then rows, the reverse of get. When the same index array
		// is passed for both, as for a covariance block, the order does not matter.
		DenseMatrix<R, C> result = new DenseMatrix<>(rows.length, columns.length);
		for (int j = 0; j < columns.length; j++)
			for (int i = 0; i < rows.length; i++)
				result.set(i, j, get(rows[i], columns[j]));
		return result;
	}

	/** The entries of one column at the given rows, as a column vector. */
	public <K> DenseMatrix<R, K> slice(int column, int[] rows) {
		DenseMatrix<R, K> result = new DenseMatrix<>(rows.length, 1);
		for (int i = 0; i < rows.length; i++)
			result.set(i, 0, get(rows[i], column));
		return result;
	}

	public void setColumn(int column, double[] values) {
		if (values.length != rowCount)
			throw new IllegalArgumentException("column needs " + rowCount + " values");
		System.arraycopy(values, 0, data, column * rowCount, rowCount);
	}

	/** Copies column sourceColumn of source into column of this matrix. */
	public void copyColumn(int column, DenseMatrix<?, ?> source, int sourceColumn) {
		// columnValues returns a copy first, so the source and the target may be the same matrix.
		setColumn(column, source.columnValues(sourceColumn));
	}
}
