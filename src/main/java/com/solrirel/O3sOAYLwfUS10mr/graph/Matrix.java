/*
 * Holds a dense table of doubles in one column-major array with optional row and column labels,
 * plus report data (title, name, corner text, cell marks and highlighters) read through the Triple
 * interface. Entry access, setColumn, fill and values change this matrix in place; selections,
 * algebra and statistics build new matrices through newLike, which copies the labels but no report
 * data. Inversion, determinants and solving go to commons-math by way of toRealMatrix and
 * fromRealMatrix. The statistics skip NaN entries and entries equal to the weighting's missing
 * code.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import com.solrirel.core.Weighting;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.math.graph.matrix.DenseMatrix;

/**
 * A matrix of doubles with a label for each row and column. The values are stored column by
 * column (column-major): the entry in row i and column j is at {@code i + j * rows()}.
 *
 * @param <R> row label type
 * @param <C> column label type
 */
public class Matrix<R, C> implements Triple<R, C, Double> {

	/**
	 * Null when the rows are unlabelled, which hasRowHeaders reports; not final because newLike
	 * sets the labels after building the matrix.
	 */
	private List<R> rowKeys;
	private List<C> columnKeys;
	/**
	 * Kept apart from the label lists, which may be null.
	 */
	private final int rowCount;
	private final int columnCount;
	/**
	 * Always rowCount * columnCount long; the public constructors check or allocate this length.
	 */
	private final double[] data;
	private LocalizedMessage title;
	private String name;
	private String leftCornerDescription;

	public Matrix(List<R> rowKeys, List<C> columnKeys) {
		this(rowKeys, columnKeys, new double[rowKeys.size() * columnKeys.size()]);
	}

	/**
	 * The given array becomes the matrix's own without a copy, so later writes to it change the
	 * matrix. Example: two row labels and three column labels need six values.
	 */
	public Matrix(List<R> rowKeys, List<C> columnKeys, double[] values) {
		this.rowKeys = new ArrayList<>(rowKeys);
		this.columnKeys = new ArrayList<>(columnKeys);
		this.rowCount = rowKeys.size();
		this.columnCount = columnKeys.size();
		if (values.length != rowCount * columnCount)
			throw new IllegalArgumentException("expected " + rowCount * columnCount + " values, got " + values.length);
		this.data = values;
	}

	/** An unlabelled matrix over column-major values with the given number of columns. */
	public Matrix(double[] values, int columns) {
		// Example: six values in three columns give two rows; six values in four columns give one
		// row, and 1 * 4 is not 6, so it throws. With zero columns only an empty array passes.
		this.columnCount = columns;
		this.rowCount = columns == 0 ? 0 : values.length / columns;
		if (rowCount * columns != values.length)
			throw new IllegalArgumentException(values.length + " values do not fill " + columns + " columns");
		this.data = values;
	}

	/** An unlabelled matrix of zeros. */
	public Matrix(int rows, int columns) {
		this.rowCount = rows;
		this.columnCount = columns;
		this.data = new double[rows * columns];
	}

	/** Labelled rows, unlabelled columns. */
	public Matrix(List<R> rowKeys, int columns) {
		this.rowKeys = new ArrayList<>(rowKeys);
		this.rowCount = rowKeys.size();
		this.columnCount = columns;
		this.data = new double[rowCount * columns];
	}

	/** A square unlabelled matrix with every entry set to fill. */
	public Matrix(int size, double fill) {
		// Fills after the delegated constructor has allocated the zeros.
		this(size, size);
		Arrays.fill(data, fill);
	}

	// ----------------------------------------------------------------- shape and labels

	public int rows() {
		return rowCount;
	}

	public int columns() {
		return columnCount;
	}

	public List<R> getRowKeys() {
		// An unlabelled matrix still yields a list of rowCount nulls, so callers can index it like
		// a labelled one.
		return rowKeys != null ? Collections.unmodifiableList(rowKeys) : Collections.nCopies(rowCount, null);
	}

	public List<C> getColumnKeys() {
		return columnKeys != null ? Collections.unmodifiableList(columnKeys) : Collections.nCopies(columnCount, null);
	}

	public R getRowKey(int row) {
		return rowKeys != null ? rowKeys.get(row) : null;
	}

	public C getColumnKey(int column) {
		return columnKeys != null ? columnKeys.get(column) : null;
	}

	/** Index of a row label, -1 when it is not there. */
	public int rowIndex(Object row) {
		// indexOf matches by equals and returns the first of duplicate labels; without labels
		// every lookup fails, so all label-based access throws.
		return rowKeys != null ? rowKeys.indexOf(row) : -1;
	}

	/** Index of a column label, -1 when it is not there. */
	public int columnIndex(Object column) {
		return columnKeys != null ? columnKeys.indexOf(column) : -1;
	}

	private int requireRow(Object row) {
		int index = rowIndex(row);
		// Turns the -1 into an exception that names the missing label.
		if (index < 0)
			throw new IllegalArgumentException("no row " + row);
		return index;
	}

	private int requireColumn(Object column) {
		int index = columnIndex(column);
		if (index < 0)
			throw new IllegalArgumentException("no column " + column);
		return index;
	}

	// ----------------------------------------------------------------- entries

	public double get(int row, int column) {
		return data[index(row, column)];
	}

	public void set(int row, int column, double value) {
		data[index(row, column)] = value;
	}

	/** The entry at the given row and column labels. */
	public double valueAt(R row, C column) {
		return get(requireRow(row), requireColumn(column));
	}

	/** The entry at the point (x = row, y = column). */
	public double valueAt(MatrixPoint point) {
		return get(point.getX(), point.getY());
	}

	public void setValue(R row, C column, double value) {
		set(requireRow(row), requireColumn(column), value);
	}

	/** True when no entry lies outside [-bound, bound] (a correlation matrix with bound 1). */
	public boolean isWithin(double bound) {
		// A NaN entry passes, since Math.abs(NaN) > bound is false. Example with bound 1: entries
		// 1.0 and -0.5 pass, -1.2 fails.
		for (double value : data)
			if (Math.abs(value) > bound)
				return false;
		return true;
	}

	private int index(int row, int column) {
		// The check matters because a bad pair could still land inside the flat array: in a 3x2
		// matrix, (3, 0) would give index 3, which is (0, 1).
		if (row < 0 || row >= rowCount || column < 0 || column >= columnCount)
			throw new IndexOutOfBoundsException("(" + row + ", " + column + ") outside " + rowCount + "x" + columnCount);
		return row + column * rowCount;
	}

	/** The values, column-major; this is the matrix's own array. */
	public double[] values() {
		return data;
	}

	public double[] getColumn(int column) {
		// Columns are contiguous, so one range copy does it: column 1 of a 3-row matrix is indices
		// 3 to 5.
		return Arrays.copyOfRange(data, column * rowCount, (column + 1) * rowCount);
	}

	public double[] getColumn(C column) {
		return getColumn(requireColumn(column));
	}

	public double[] getRow(int row) {
		// Rows are strided by rowCount, so they are gathered entry by entry.
		double[] result = new double[columnCount];
		for (int j = 0; j < columnCount; j++)
			result[j] = get(row, j);
		return result;
	}

	public double[] getRow(R row) {
		return getRow(requireRow(row));
	}

	public void setColumn(int column, double[] values) {
		if (values.length != rowCount)
			throw new IllegalArgumentException("column needs " + rowCount + " values");
		// Writes into this matrix's own array.
		System.arraycopy(values, 0, data, column * rowCount, rowCount);
	}

	public void setRow(int row, double[] values) {
		if (values.length != columnCount)
			throw new IllegalArgumentException("row needs " + columnCount + " values");
		for (int j = 0; j < columnCount; j++)
			set(row, j, values[j]);
	}

	/** The column with the label as a one-column matrix. */
	public Matrix<R, C> columnVector(C column) {
		return selectColumns(new int[] { requireColumn(column) });
	}

	/** The entries of one column at the given rows, as a one-column matrix. */
	public Matrix<R, C> columnEntries(int column, int[] rows) {
		// The result keeps the column's label and takes the row labels in the given order.
		return selectColumns(new int[] { column }).selectRows(rows);
	}

	/** Replaces the column with the label by the only column of the given matrix. */
	public void replaceColumn(C column, Matrix<?, ?> values) {
		// Only column 0 of the given matrix is read; its row count must equal this matrix's.
		setColumn(requireColumn(column), values.getColumn(0));
	}

	/** Sets every entry of the column that equals value to replacement. */
	public void replaceInColumn(int column, double value, double replacement) {
		// Compared with ==, so a NaN value never matches and cannot be replaced this way.
		for (int i = 0; i < rowCount; i++)
			if (get(i, column) == value)
				set(i, column, replacement);
	}

	/** The first column by row label, in row order. */
	public java.util.Map<R, Double> toMap() {
		// LinkedHashMap keeps row order; a repeated label keeps only its last value, so an
		// unlabelled matrix yields one entry under null.
		java.util.Map<R, Double> map = new java.util.LinkedHashMap<>();
		for (int i = 0; i < rowCount; i++)
			map.put(getRowKey(i), get(i, 0));
		return map;
	}

	public void fill(double value) {
		Arrays.fill(data, value);
	}

	public void forEach(CellVisitor<R, C> visitor) {
		// Cells are visited column by column, matching the storage order; unlabelled sides pass
		// null labels.
		for (int j = 0; j < columnCount; j++)
			for (int i = 0; i < rowCount; i++)
				visitor.visit(getRowKey(i), getColumnKey(j), get(i, j));
	}

	// ----------------------------------------------------------------- report table

	public LocalizedMessage getTitle() {
		return title;
	}

	public void setTitle(LocalizedMessage title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLeftCornerDescription() {
		return leftCornerDescription;
	}

	public void setLeftCornerDescription(String leftCornerDescription) {
		this.leftCornerDescription = leftCornerDescription;
	}

	@Override
	public Double getValue(int row, int column) {
		return get(row, column);
	}

	@Override
	public boolean hasRowHeaders() {
		// Derived from the label lists, so only constructors that take labels give headers.
		return rowKeys != null;
	}

	@Override
	public boolean hasColumnHeaders() {
		return columnKeys != null;
	}

	@Override
	public String getRowHeader(int row) {
		R key = getRowKey(row);
		return key == null ? null : key.toString();
	}

	@Override
	public List<String> getColumnHeaders() {
		List<String> headers = new ArrayList<>(columnCount);
		for (int j = 0; j < columnCount; j++) {
			C key = getColumnKey(j);
			headers.add(key == null ? null : key.toString());
		}
		return headers;
	}

	@Override
	public String toRExpression() {
		// R's matrix() fills column by column by default, so the flat array can be written in its
		// own order. Example: a 2x1 matrix of 1 and NaN gives matrix(c(1.0, NA), nrow = 2, ncol =
		// 1).
		StringBuilder sb = new StringBuilder("matrix(c(");
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(Double.isNaN(data[i]) ? "NA" : Double.toString(data[i]));
		}
		sb.append("), nrow = ").append(rowCount).append(", ncol = ").append(columnCount);
		// dimnames is written when either side is labelled; the other side then becomes NULL.
		if (rowKeys != null || columnKeys != null) {
			sb.append(", dimnames = list(").append(rExpressionLabels(rowKeys)).append(", ")
					.append(rExpressionLabels(columnKeys)).append(')');
		}
		return sb.append(')').toString();
	}

	private static String rExpressionLabels(List<?> labels) {
		if (labels == null)
			return "NULL";
		StringBuilder sb = new StringBuilder("c(");
		for (int i = 0; i < labels.size(); i++) {
			if (i > 0)
				sb.append(", ");
			// Backslashes are escaped before quotes, so the backslash added for a quote is not
			// doubled; a null label is written as the text null.
			sb.append('"').append(String.valueOf(labels.get(i)).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append(')').toString();
	}

	// ----------------------------------------------------------------- selections

	public Matrix<R, C> copy() {
		// newLike builds a plain Matrix, so a subclass has to override this to keep its type;
		// title, name and corner text are carried, but cell marks and highlighters are not.
		Matrix<R, C> result = newLike(rowKeys, columnKeys, rowCount, columnCount, data.clone());
		result.title = title;
		result.name = name;
		result.leftCornerDescription = leftCornerDescription;
		return result;
	}

	public Matrix<R, C> selectRows(int[] rows) {
		// Rows may repeat or come in any order: indices {2, 0} make old row 2 the new row 0.
		double[] values = new double[rows.length * columnCount];
		for (int j = 0; j < columnCount; j++)
			for (int i = 0; i < rows.length; i++)
				values[i + j * rows.length] = get(rows[i], j);
		return newLike(pick(rowKeys, rows), columnKeys, rows.length, columnCount, values);
	}

	public Matrix<R, C> selectColumns(int[] columns) {
		double[] values = new double[rowCount * columns.length];
		for (int j = 0; j < columns.length; j++)
			System.arraycopy(data, columns[j] * rowCount, values, j * rowCount, rowCount);
		return newLike(rowKeys, pick(columnKeys, columns), rowCount, columns.length, values);
	}

	/** The rows of this matrix followed by the rows of the other; the columns must agree. */
	public Matrix<R, C> appendRows(Matrix<R, C> other) {
		// Example: with two columns, a 2-row and a 3-row matrix give 5 rows; column j of this goes
		// to j * 5 and the other's rows follow at j * 5 + 2.
		if (other.columnCount != columnCount)
			throw new IllegalArgumentException("column counts differ");
		int rows = rowCount + other.rowCount;
		double[] values = new double[rows * columnCount];
		for (int j = 0; j < columnCount; j++) {
			System.arraycopy(data, j * rowCount, values, j * rows, rowCount);
			System.arraycopy(other.data, j * other.rowCount, values, j * rows + rowCount, other.rowCount);
		}
		List<R> keys = null;
		// Row labels survive only when both sides have them; otherwise the result has none.
		if (rowKeys != null && other.rowKeys != null) {
			keys = new ArrayList<>(rowKeys);
			keys.addAll(other.rowKeys);
		}
		return newLike(keys, columnKeys, rows, columnCount, values);
	}

	// ----------------------------------------------------------------- algebra

	public Matrix<C, R> transpose() {
		double[] values = new double[data.length];
		// Entry (i, j) at i + j * rowCount moves to (j, i), whose index in the transposed matrix
		// of columnCount rows is j + i * columnCount; the labels swap sides.
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < columnCount; j++)
				values[j + i * columnCount] = data[i + j * rowCount];
		return Matrix.<C, R>newLike(columnKeys, rowKeys, columnCount, rowCount, values);
	}

	public <K> Matrix<R, K> multiply(Matrix<C, K> other) {
		// The result rows take this matrix's row labels and its columns take the other's column
		// labels.
		if (columnCount != other.rowCount)
			throw new IllegalArgumentException(
					"cannot multiply " + rowCount + "x" + columnCount + " by " + other.rowCount + "x" + other.columnCount);
		double[] values = new double[rowCount * other.columnCount];
		for (int j = 0; j < other.columnCount; j++) {
			// The loop order j, k, i walks each column of this matrix straight through its
			// contiguous storage.
			for (int k = 0; k < columnCount; k++) {
				double b = other.data[k + j * other.rowCount];
				// Skipping zero multipliers also means a NaN or infinite entry of this matrix does
				// not reach the result when the matching entry of other is 0.
				if (b == 0)
					continue;
				int offset = k * rowCount;
				for (int i = 0; i < rowCount; i++)
					values[i + j * rowCount] += data[offset + i] * b;
			}
		}
		return newLike(rowKeys, other.columnKeys, rowCount, other.columnCount, values);
	}

	/**
	 * The weighted combinations of the columns: this matrix times the weights, entries equal to
	 * the weighting's missing-value code counting as zero.
	 */
	public <K> Matrix<R, K> applyWeights(Matrix<C, K> weights, Weighting weighting) {
		// With no weighting or no missing code this is a plain product.
		Double missing = weighting == null ? null : weighting.getMissingCode();
		if (missing == null)
			return multiply(weights);
		Matrix<R, C> complete = copy();
		// The zeros go into a copy, so this matrix keeps its codes. Example: with code -99, a row
		// 2, -99 times weights 0.5, 0.5 gives 1.
		for (int i = 0; i < complete.data.length; i++)
			if (complete.data[i] == missing)
				complete.data[i] = 0;
		return complete.multiply(weights);
	}

	/** This matrix transposed times the other: {@code t(this) %*% other}. */
	public <K> Matrix<C, K> multiplyTransposed(Matrix<R, K> other) {
		return transpose().multiply(other);
	}

	public Matrix<R, C> add(Matrix<R, C> other) {
		return combine(other, 1);
	}

	public Matrix<R, C> subtract(Matrix<R, C> other) {
		return combine(other, -1);
	}

	/**
	 * The result keeps this matrix's labels; factor 1 adds and -1 subtracts.
	 */
	private Matrix<R, C> combine(Matrix<R, C> other, double factor) {
		checkSameShape(other);
		double[] values = new double[data.length];
		for (int i = 0; i < data.length; i++)
			values[i] = data[i] + factor * other.data[i];
		return newLike(rowKeys, columnKeys, rowCount, columnCount, values);
	}

	/** Element-wise product. */
	public Matrix<R, C> multiplyElements(Matrix<R, C> other) {
		checkSameShape(other);
		double[] values = new double[data.length];
		for (int i = 0; i < data.length; i++)
			values[i] = data[i] * other.data[i];
		return newLike(rowKeys, columnKeys, rowCount, columnCount, values);
	}

	/** Element-wise quotient. */
	public Matrix<R, C> divideBy(Matrix<R, C> other) {
		checkSameShape(other);
		double[] values = new double[data.length];
		// Plain double division: a zero divisor gives an infinity or NaN, never an exception.
		for (int i = 0; i < data.length; i++)
			values[i] = data[i] / other.data[i];
		return newLike(rowKeys, columnKeys, rowCount, columnCount, values);
	}

	public Matrix<R, C> scale(double factor) {
		double[] values = new double[data.length];
		for (int i = 0; i < data.length; i++)
			values[i] = data[i] * factor;
		return newLike(rowKeys, columnKeys, rowCount, columnCount, values);
	}

	/** The inverse of a square matrix; a singular matrix gets its Moore-Penrose pseudo-inverse. */
	public Matrix<C, R> inverse() {
		if (rowCount != columnCount)
			throw new IllegalArgumentException("inverse of a non-square matrix");
		RealMatrix m = toRealMatrix();
		LUDecomposition lu = new LUDecomposition(m);
		// LU decides singularity by its own threshold, and the SVD pseudo-inverse then covers
		// singular input; the labels swap because the inverse maps back the other way.
		RealMatrix inverse = lu.getSolver().isNonSingular() ? lu.getSolver().getInverse()
				: new SingularValueDecomposition(m).getSolver().getInverse();
		return Matrix.<C, R>fromRealMatrix(columnKeys, rowKeys, inverse);
	}

	public double determinant() {
		if (rowCount != columnCount)
			throw new IllegalArgumentException("determinant of a non-square matrix");
		return new LUDecomposition(toRealMatrix()).getDeterminant();
	}

	/** Solves {@code this * X = rhs} (least squares when this is not square). */
	public <K> Matrix<C, K> solve(Matrix<R, K> rhs) {
		RealMatrix a = toRealMatrix();
		// A square, nonsingular matrix is solved exactly by LU; otherwise SVD gives the
		// least-squares solution. rhs must have as many rows as this matrix, and the result's rows
		// take this matrix's column labels and its columns those of rhs.
		RealMatrix x = rowCount == columnCount && new LUDecomposition(a).getSolver().isNonSingular()
				? new LUDecomposition(a).getSolver().solve(rhs.toRealMatrix())
				: new SingularValueDecomposition(a).getSolver().solve(rhs.toRealMatrix());
		return Matrix.<C, K>fromRealMatrix(columnKeys, rhs.columnKeys, x);
	}

	public double[] diagonal() {
		// A non-square matrix yields min(rows, columns) entries.
		int n = Math.min(rowCount, columnCount);
		double[] result = new double[n];
		for (int i = 0; i < n; i++)
			result[i] = get(i, i);
		return result;
	}

	public boolean isSymmetric() {
		if (rowCount != columnCount)
			return false;
		// Only the lower triangle is compared with its mirror. The tolerance is relative for large
		// entries and absolute near zero: an entry of 1000 allows a gap of 1e-7, an entry of 0.5 a
		// gap of 1e-10.
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < i; j++)
				if (Math.abs(get(i, j) - get(j, i)) > 1e-10 * Math.max(1, Math.abs(get(i, j))))
					return false;
		return true;
	}

	public DenseMatrix<R, C> toDense() {
		// DenseMatrix gets a clone, so the two do not share values.
		return new DenseMatrix<>(rowCount, columnCount, data.clone());
	}

	public RealMatrix toRealMatrix() {
		double[][] a = new double[rowCount][columnCount];
		for (int i = 0; i < rowCount; i++)
			for (int j = 0; j < columnCount; j++)
				a[i][j] = get(i, j);
		// false tells commons-math to wrap the freshly built array instead of copying it again.
		return new Array2DRowRealMatrix(a, false);
	}

	// ----------------------------------------------------------------- statistics

	/**
	 * Each column centred and/or scaled by its (weighted) standard deviation. With population the
	 * variance divides by the sum of weights, otherwise by that sum less one. Values equal to the
	 * weighting's missing code stay as they are.
	 */
	public Matrix<R, C> standardized(boolean center, boolean scale, boolean population, Weighting weighting) {
		// Starts from a copy, so missing entries keep their value and the title and name stay.
		Matrix<R, C> result = copy();
		Double missing = weighting == null ? null : weighting.getMissingCode();
		double[] weights = weighting == null ? null : weighting.getWeights();
		for (int j = 0; j < columnCount; j++) {
			double sw = 0, mean = 0;
			for (int i = 0; i < rowCount; i++) {
				double x = get(i, j);
				if (isMissing(x, missing))
					continue;
				// weights is indexed by row, so it must have at least rowCount entries.
				double w = weights == null ? 1 : weights[i];
				sw += w;
				mean += w * x;
			}
			mean /= sw;
			double ss = 0;
			for (int i = 0; i < rowCount; i++) {
				double x = get(i, j);
				if (isMissing(x, missing))
					continue;
				double w = weights == null ? 1 : weights[i];
				ss += w * (x - mean) * (x - mean);
			}
			// Example: an unweighted column 1, 2, 3 has mean 2 and ss 2; the sample sd is sqrt(2 /
			// 2) = 1, giving -1, 0, 1 when centred and scaled, while the population sd is sqrt(2 /
			// 3).
			double sd = Math.sqrt(ss / (population ? sw : sw - 1));
			for (int i = 0; i < rowCount; i++) {
				double x = get(i, j);
				if (isMissing(x, missing))
					continue;
				// Without centring, scaling still divides the raw value by the sd.
				double v = center ? x - mean : x;
				result.set(i, j, scale ? v / sd : v);
			}
		}
		return result;
	}

	/** The (weighted) covariance matrix of the columns, pairwise over the rows not missing. */
	public Matrix<C, C> covarianceMatrix(Weighting weighting) {
		return moments(weighting, false);
	}

	/** The (weighted) correlation matrix of the columns, pairwise over the rows not missing. */
	public Matrix<C, C> correlationMatrix(Weighting weighting) {
		return moments(weighting, true);
	}

	private Matrix<C, C> moments(Weighting weighting, boolean correlate) {
		Double missing = weighting == null ? null : weighting.getMissingCode();
		double[] weights = weighting == null ? null : weighting.getWeights();
		double[] values = new double[columnCount * columnCount];
		for (int a = 0; a < columnCount; a++) {
			// Only b <= a is computed; each value is written to both mirrored cells.
			for (int b = 0; b <= a; b++) {
				double sw = 0, ma = 0, mb = 0;
				for (int i = 0; i < rowCount; i++) {
					double x = get(i, a), y = get(i, b);
					// Pairwise deletion: each pair uses only rows where both values are present,
					// so the means can differ from pair to pair.
					if (isMissing(x, missing) || isMissing(y, missing))
						continue;
					double w = weights == null ? 1 : weights[i];
					sw += w;
					ma += w * x;
					mb += w * y;
				}
				ma /= sw;
				mb /= sw;
				double sab = 0, saa = 0, sbb = 0;
				for (int i = 0; i < rowCount; i++) {
					double x = get(i, a), y = get(i, b);
					if (isMissing(x, missing) || isMissing(y, missing))
						continue;
					double w = weights == null ? 1 : weights[i];
					sab += w * (x - ma) * (y - mb);
					saa += w * (x - ma) * (x - ma);
					sbb += w * (y - mb) * (y - mb);
				}
				// Example: x = 1, 2, 3 and y = 2, 4, 6 give sab 4, saa 2 and sbb 8, so the
				// correlation is 4 / sqrt(16) = 1 and the covariance 4 / (3 - 1) = 2. A
				// correlation's diagonal is set to 1 without computing it.
				double v = correlate ? (a == b ? 1 : sab / Math.sqrt(saa * sbb)) : sab / (sw - 1);
				values[a + b * columnCount] = v;
				values[b + a * columnCount] = v;
			}
		}
		return Matrix.<C, C>newLike(columnKeys, columnKeys, columnCount, columnCount, values);
	}

	private static boolean isMissing(double x, Double missing) {
		// NaN always counts as missing; the code is compared exactly.
		return Double.isNaN(x) || (missing != null && x == missing);
	}

	// ----------------------------------------------------------------- helpers

	private void checkSameShape(Matrix<?, ?> other) {
		if (other.rowCount != rowCount || other.columnCount != columnCount)
			throw new IllegalArgumentException("shapes differ: " + rowCount + "x" + columnCount + " and "
					+ other.rowCount + "x" + other.columnCount);
	}

	/**
	 * A null label list stays null, keeping the result unlabelled on that side.
	 */
	private static <X> List<X> pick(List<X> list, int[] indices) {
		if (list == null)
			return null;
		List<X> result = new ArrayList<>(indices.length);
		for (int index : indices)
			result.add(list.get(index));
		return result;
	}

	private static <A, B> Matrix<A, B> newLike(List<A> rowKeys, List<B> columnKeys, int rows, int columns,
			double[] values) {
		// All derived matrices come through here: labels are copied, while title, name, corner
		// text and styles are not.
		Matrix<A, B> result = new Matrix<>(values, rows, columns);
		result.rowKeys = rowKeys == null ? null : new ArrayList<>(rowKeys);
		result.columnKeys = columnKeys == null ? null : new ArrayList<>(columnKeys);
		return result;
	}

	private Matrix(double[] values, int rows, int columns) {
		// Takes the array as given, without a length check; callers pass rows * columns values.
		this.rowCount = rows;
		this.columnCount = columns;
		this.data = values;
	}

	/** A labelled matrix holding the values of a commons-math matrix. */
	public static <A, B> Matrix<A, B> fromRealMatrix(List<A> rowKeys, List<B> columnKeys, RealMatrix m) {
		int rows = m.getRowDimension(), columns = m.getColumnDimension();
		double[] values = new double[rows * columns];
		// Written column-major to match this class's storage.
		for (int j = 0; j < columns; j++)
			for (int i = 0; i < rows; i++)
				values[i + j * rows] = m.getEntry(i, j);
		return newLike(rowKeys, columnKeys, rows, columns, values);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A plain name is preferred over the title.
		if (name != null)
			sb.append(name).append('\n');
		else if (title != null)
			sb.append(title instanceof Translation ? ((Translation) title).name() : title.translation()).append('\n');
		for (int i = 0; i < rowCount; i++) {
			// Unlabelled rows print as null.
			sb.append(getRowKey(i)).append(':');
			for (int j = 0; j < columnCount; j++)
				sb.append(' ').append(get(i, j));
			sb.append('\n');
		}
		return sb.toString();
	}

	// ----------------------------------------------------------------- mixed access (segmentation)

	/** The value in the row with the label and the column at the index. */
	public double getAt(R row, int column) {
		return get(requireRow(row), column);
	}

	/** The value in the row at the index and the column with the label. */
	public double rowValue(int row, C column) {
		return get(row, requireColumn(column));
	}

	/** A copy with other column labels (as many as there are columns). */
	public <K> Matrix<R, K> withColumnLabels(List<K> columnLabels) {
		// The values are cloned, so the two matrices do not share storage; cell marks and
		// highlighters are not carried.
		if (columnLabels.size() != columnCount)
			throw new IllegalArgumentException("expected " + columnCount + " column labels");
		Matrix<R, K> result = newLike(rowKeys, columnLabels, rowCount, columnCount, data.clone());
		result.title = title;
		result.name = name;
		result.leftCornerDescription = leftCornerDescription;
		return result;
	}

	/** Marks of single cells, by cell index; they take precedence over the highlighters. */
	private java.util.Map<Integer, com.solrirel.certcheck.RangeContext> cellMarks;
	/** The highlighters that mark cells by their values, asked in order. */
	private List<com.solrirel.certcheck.Reducer<Double>> highlighters;

	/**
	 * Adds a style (a highlighter) that marks cells of this table by their values; the styles are
	 * asked in the order they were added, and the first that marks a cell decides. A style that
	 * marks nothing (a new EffectsTable) changes nothing.
	 */
	public Matrix<R, C> withStyle(com.solrirel.certcheck.Reducer<Double> style) {
		// Changes this matrix and returns it, so calls can be chained; a null style is ignored.
		if (style == null)
			return this;
		if (highlighters == null)
			highlighters = new ArrayList<>();
		highlighters.add(style);
		return this;
	}

	/** The highlighters of this table, in order; empty when it is unstyled. */
	public List<com.solrirel.certcheck.Reducer<Double>> getHighlighters() {
		return highlighters == null ? List.of() : Collections.unmodifiableList(highlighters);
	}

	/** Marks one cell, e.g. with a text shown in place of its value; null removes the mark. */
	public void setRange(int row, int column, com.solrirel.certcheck.RangeContext mark) {
		// index checks the bounds first, so an out-of-range cell throws, even for a removal.
		if (cellMarks == null)
			cellMarks = new java.util.HashMap<>();
		if (mark == null)
			cellMarks.remove(index(row, column));
		else
			cellMarks.put(index(row, column), mark);
	}

	/** A marked cell shows as its mark says, else as the first highlighter that marks it says. */
	@Override
	public com.solrirel.certcheck.CellStatistic getCell(int row, int column) {
		// Order: an explicit mark first, then each highlighter given the boxed value, then the
		// Triple default.
		if (cellMarks != null) {
			com.solrirel.certcheck.RangeContext mark = cellMarks.get(index(row, column));
			if (mark != null)
				return mark.toCell();
		}
		if (highlighters != null) {
			Double value = getValue(row, column);
			for (com.solrirel.certcheck.Reducer<Double> highlighter : highlighters) {
				com.solrirel.certcheck.RangeContext mark = highlighter.reduce(row, column, value, this);
				if (mark != null)
					return mark.toCell();
			}
		}
		return Triple.super.getCell(row, column);
	}

	/** Names the table by a translated text: its title. */
	public void setName(LocalizedMessage name) {
		// This overload sets the title, not the plain name that toString prefers.
		setTitle(name);
	}

	/** Unlabelled rows, labelled columns (such as one row of means, or one data column). */
	public Matrix(int rows, List<C> columnKeys) {
		// rowKeys stays null, so the rows report no headers.
		this.columnKeys = new ArrayList<>(columnKeys);
		this.rowCount = rows;
		this.columnCount = columnKeys.size();
		this.data = new double[rows * columnCount];
	}

	/** A copy with only the rows whose values the filter accepts, in their order. */
	public Matrix<R, C> filter(java.util.function.Predicate<double[]> rowFilter) {
		// getRow builds a fresh array for each row, so the filter may keep or change it without
		// affecting the matrix.
		return selectRows(java.util.stream.IntStream.range(0, rowCount).filter(i -> rowFilter.test(getRow(i))).toArray());
	}

	/**
	 * A copy with a first column of the given label holding the value in every row, such as the
	 * constant column of ones a regression's design matrix has for the intercept.
	 */
	public Matrix<R, C> withOffset(C column, double value) {
		// Column-major storage makes this two block writes: the first rowCount slots get the value
		// and the old data follows. Example: a 2x1 matrix of a, b with value 1 gives 1, 1, a, b as
		// a 2x2 matrix.
		double[] values = new double[rowCount * (columnCount + 1)];
		Arrays.fill(values, 0, rowCount, value);
		System.arraycopy(data, 0, values, rowCount, data.length);
		// getColumnKeys gives nulls for an unlabelled matrix, so the result always has column
		// labels: the new one, then nulls.
		List<C> keys = new ArrayList<>(getColumnKeys());
		keys.add(0, column);
		return newLike(rowKeys, keys, rowCount, columnCount + 1, values);
	}

	/**
	 * Sets the entry at the given row label and column index, for tables whose columns are headed
	 * by texts and written by position.
	 */
	public void setValue(R row, int column, double value) {
		set(requireRow(row), column, value);
	}
}
