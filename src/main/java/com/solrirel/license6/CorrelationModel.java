package com.solrirel.license6;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Builds the lists and tables of construct correlations that results report.
 */
public final class CorrelationModel {

	private CorrelationModel() {
	}

	/**
	 * The pairs of constructs the HTMT criterion is defined for: both measured by at least two
	 * indicators, each pair once (the later construct first), as two-way links.
	 */
	public static List<Link<Construct3, Construct3>> buildCorrelationPairs(AdjacencyMatrix<Construct3> constructs,
			LoadingMatrix<Construct2, Construct3> indicators) {
		List<Link<Construct3, Construct3>> pairs = new ArrayList<>();
		for (int r = 0; r < constructs.rows(); r++) {
			if (indicators.getMaxRow(r) < 2)
				continue;
			for (int c = 0; c < r; c++) {
				if (indicators.getMaxRow(c) < 2)
					continue;
				pairs.add(new Link<>(constructs.getRowKey(r), constructs.getRowKey(c), false, true));
			}
		}
		return pairs;
	}

	/**
	 * The matrix as a list: one row per pair (named like "A -> B"), in the order of the pairs, with
	 * the matrix value at the pair's row and column in one column named as given.
	 */
	public static <R, C> Matrix<Link<R, C>, String> toList(Matrix<R, C> matrix, List<Link<R, C>> pairs, String column) {
		Matrix<Link<R, C>, String> list = new Matrix<>(pairs, List.of(column));
		for (int k = 0; k < pairs.size(); k++)
			list.set(k, 0, matrix.valueAt(pairs.get(k).getLeft(), pairs.get(k).getRight()));
		return list;
	}

	/** The list form of the matrix (see {@link #toList}) under the given title. */
	public static <R, C> Matrix<Link<R, C>, String> toTitledList(Matrix<R, C> matrix, List<Link<R, C>> pairs, String column,
			LocalizedMessage title) {
		Matrix<Link<R, C>, String> list = toList(matrix, pairs, column);
		list.setTitle(title);
		return list;
	}

	/** The list form of the matrix (see {@link #toList}), its column named by a message, under the given title. */
	public static <R, C> Matrix<Link<R, C>, String> buildListTable(Matrix<R, C> matrix, List<Link<R, C>> pairs,
			LocalizedMessage column, LocalizedMessage title) {
		return toTitledList(matrix, pairs, column.translation(), title);
	}

	/**
	 * The columns of the matrices side by side, over the rows of the first; a row another matrix
	 * lacks is NaN there.
	 */
	@SafeVarargs
	public static <R> Matrix<R, String> joinColumns(Matrix<R, String>... matrices) {
		List<R> rows = matrices[0].getRowKeys();
		List<String> columns = new ArrayList<>();
		for (Matrix<R, String> matrix : matrices)
			columns.addAll(matrix.getColumnKeys());
		Matrix<R, String> joined = new Matrix<>(rows, columns);
		int offset = 0;
		for (Matrix<R, String> matrix : matrices) {
			for (int i = 0; i < rows.size(); i++) {
				int row = matrix.rowIndex(rows.get(i));
				for (int j = 0; j < matrix.columns(); j++)
					joined.set(i, offset + j, row < 0 ? Double.NaN : matrix.get(row, j));
			}
			offset += matrix.columns();
		}
		return joined;
	}

	/**
	 * The mean of each construct of the model, read from the first column (the mean) of the score
	 * descriptives; NaN for a construct the descriptives lack.
	 */
	public static Matrix<Construct3, String> withMeanValues(AdjacencyMatrix<Construct3> constructs,
			Matrix<Construct3, String> scoreDescriptives) {
		Matrix<Construct3, String> means = new Matrix<>(constructs.getNodes(), List.of(Translation.DataFileEditor_mean.translation()));
		for (int i = 0; i < means.rows(); i++) {
			int row = scoreDescriptives.rowIndex(constructs.getNodes().get(i));
			means.set(i, 0, row < 0 ? Double.NaN : scoreDescriptives.get(row, 0));
		}
		return means;
	}
}
