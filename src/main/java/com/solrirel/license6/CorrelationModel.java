package com.solrirel.license6;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.licensing9.LocalizedMessage;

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
	 * The single-column statistics side by side, one column each in list order; they share the
	 * row labels of the first.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <R> Matrix<R, String> fromList(List<? extends Matrix> columns) {
		List<String> keys = new ArrayList<>();
		for (Matrix column : columns) {
			keys.addAll(column.getColumnKeys());
		}
		Matrix<R, String> result = new Matrix<>(columns.get(0).getRowKeys(), keys);
		int c = 0;
		for (Matrix column : columns) {
			for (int j = 0; j < column.columns(); j++, c++) {
				result.setColumn(c, column.getColumn(j));
			}
		}
		return result;
	}

	/**
	 * The values of the matrix at the given pairs as a list: one row per pair, one column headed
	 * by the caption; the list is named by the given text.
	 */
	public static <R, C> Matrix<Link<R, C>, String> build(Matrix<R, C> values, List<Link<R, C>> pairs,
			LocalizedMessage caption, LocalizedMessage name) {
		return buildCaptioned(values, pairs, caption.translation(), name);
	}

	/** As {@link #build}, with the column caption given as text. */
	public static <R, C> Matrix<Link<R, C>, String> buildCaptioned(Matrix<R, C> values, List<Link<R, C>> pairs,
			String caption, LocalizedMessage name) {
		return buildEffectsList(values, pairs, caption, name, false);
	}

	/**
	 * As {@link #buildCaptioned}; with nonZeroOnly the pairs whose value is 0 (no effect) are left
	 * out.
	 */
	public static <R, C> Matrix<Link<R, C>, String> buildEffectsList(Matrix<R, C> values, List<Link<R, C>> pairs,
			String caption, LocalizedMessage name, boolean nonZeroOnly) {
		List<Link<R, C>> rows = new ArrayList<>();
		for (Link<R, C> pair : pairs) {
			if (!nonZeroOnly || values.valueAt(pair.getLeft(), pair.getRight()) != 0) {
				rows.add(pair);
			}
		}
		Matrix<Link<R, C>, String> list = new Matrix<>(rows, List.of(caption));
		for (int i = 0; i < rows.size(); i++) {
			list.set(i, 0, values.valueAt(rows.get(i).getLeft(), rows.get(i).getRight()));
		}
		list.setName(name);
		return list;
	}
}
