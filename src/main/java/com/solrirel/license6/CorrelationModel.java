/*
 * Static helpers that turn estimation results into report tables. One group lists values at chosen
 * pairs (HTMT pairs, effect lists); another lays the single- or multi-column matrices of segments
 * side by side, matching rows by key and filling NaN where a segment lacks one. pairTable derives
 * which construct pairs to show from the model's reachability, computed once per call, and reads
 * each pair from every part by keys. computeTotalEffects sums powers of the direct-effect matrix.
 */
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

	/**
	 * Only static methods, so no instances.
	 */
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
			// The same index r addresses the construct in both matrices, so their construct orders
			// must match.
			if (indicators.getMaxRow(r) < 2)
				continue;
			// Taking c below r lists each unordered pair once; with qualifying constructs at 0, 1
			// and 2 the pairs are (1,0), (2,0) and (2,1).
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
		// An empty list makes get(0) below throw IndexOutOfBoundsException.
		List<String> keys = new ArrayList<>();
		for (Matrix column : columns) {
			keys.addAll(column.getColumnKeys());
		}
		Matrix<R, String> result = new Matrix<>(columns.get(0).getRowKeys(), keys);
		int c = 0;
		for (Matrix column : columns) {
			// c counts across all inputs; rows are copied by position, so each column must have as
			// many rows as the first, in the same order.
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
			// Values are looked up by the pair's keys; only an exact 0 is left out, so NaN stays
			// in the list.
			if (!nonZeroOnly || values.valueAt(pair.getLeft(), pair.getRight()) != 0) {
				rows.add(pair);
			}
		}
		// One column, headed by the caption, one row per kept pair in input order.
		Matrix<Link<R, C>, String> list = new Matrix<>(rows, List.of(caption));
		for (int i = 0; i < rows.size(); i++) {
			list.set(i, 0, values.valueAt(rows.get(i).getLeft(), rows.get(i).getRight()));
		}
		// The name may be null, as toList passes.
		list.setName(name);
		return list;
	}

	// ----------------------------------------------------------------- segment tables

	/**
	 * The path coefficients of the segments next to those of the whole sample: one row per path
	 * of the model ("A -> B"), the sample first, then one column per segment (named by the
	 * segments' matrix names).
	 */
	public static Matrix<String, String> buildSegmentTable(List<? extends Matrix> segments, Matrix original,
			AdjacencyMatrix<Construct3> model) {
		return pairTable(segments, original, model, 0);
	}

	/** As {@link #buildSegmentTable}, for the total effects: every pair joined by a path. */
	public static Matrix<String, String> buildTotalTable(List<? extends Matrix> segments, Matrix original,
			AdjacencyMatrix<Construct3> model) {
		return pairTable(segments, original, model, 1);
	}

	/** As {@link #buildSegmentTable}, for the indirect effects: every pair joined by a path of two steps or more. */
	public static Matrix<String, String> buildIndirectTable(List<? extends Matrix> segments, Matrix original,
			AdjacencyMatrix<Construct3> model) {
		return pairTable(segments, original, model, 2);
	}

	/**
	 * The total effects of a matrix of direct effects (rows: from, columns: to) of an acyclic
	 * model, with the unit diagonal: I + B + B² + ... .
	 */
	public static Matrix<Construct3, Construct3> computeTotalEffects(Matrix<Construct3, Construct3> paths) {
		// Adds B to the n-th power at most; in an acyclic model of n constructs no path has n
		// edges, so B^n is zero and the series is complete. With A -> B at 0.5 and B -> C at 0.4,
		// B² holds 0.2 for A -> C, and the total is 0.2 there with 1 on the diagonal.
		int n = paths.rows();
		Matrix<Construct3, Construct3> identity = new Matrix<>(paths.getRowKeys(), paths.getColumnKeys());
		for (int i = 0; i < n; i++)
			identity.set(i, i, 1);
		Matrix<Construct3, Construct3> total = identity;
		Matrix<Construct3, Construct3> power = identity;
		for (int step = 1; step <= n; step++) {
			power = power.multiply(paths);
			total = total.add(power);
		}
		return total;
	}

	/**
	 * The one-column matrices of the segments side by side, rows as in the first.
	 */
	public static Matrix<?, String> toSegmentMatrix(List<? extends Matrix> segments) {
		return combineSegments(segments, false, null, null);
	}

	/**
	 * The columns of the segment matrices side by side, the columns of the whole sample first
	 * when withOriginal is set. Rows are the given ones (all rows of the first matrix when null);
	 * a row a matrix lacks is NaN there.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Matrix<?, String> combineSegments(List<? extends Matrix> segments, boolean withOriginal,
			Matrix original, List<?> rows) {
		List<Matrix> parts = new ArrayList<>();
		// The whole sample goes first only when it is both asked for and given.
		if (withOriginal && original != null)
			parts.add(original);
		parts.addAll(segments);
		if (rows == null)
			rows = parts.isEmpty() ? new ArrayList<>() : parts.get(0).getRowKeys();
		List<String> columns = new ArrayList<>();
		for (Matrix part : parts)
			columns.addAll(part.getColumnHeaders());
		Matrix<?, String> table = new Matrix<>((List<Object>) rows, columns);
		int column = 0;
		for (Matrix part : parts) {
			for (int j = 0; j < part.columns(); j++, column++) {
				for (int i = 0; i < rows.size(); i++) {
					// Rows are matched by key, so parts may order them differently or miss some; a
					// missing one becomes NaN.
					int row = part.rowIndex(rows.get(i));
					table.set(i, column, row < 0 ? Double.NaN : part.get(row, j));
				}
			}
		}
		return table;
	}

	/**
	 * The R² of the segments next to the whole sample's ({@link #combineSegments}), followed by
	 * the columns of the average weighted R².
	 */
	public static Matrix<?, String> correlationMatrix(List<? extends Matrix> segments, boolean withOriginal,
			Matrix original, Matrix weighted) {
		// The weighted R² columns come after all segments, and combineSegments puts the whole
		// sample before them.
		List<Matrix> parts = new ArrayList<>(segments);
		if (weighted != null)
			parts.add(weighted);
		// The whole sample's rows are used whenever it is given, even when withOriginal leaves its
		// columns out.
		List<?> rows = original != null ? original.getRowKeys() : null;
		return combineSegments(parts, withOriginal, original, rows);
	}

	@SuppressWarnings("rawtypes")
	private static Matrix<String, String> pairTable(List<? extends Matrix> segments, Matrix original,
			AdjacencyMatrix<Construct3> model, int minimumSteps) {
		// minimumSteps: 0 the paths of the model, 1 every pair joined by a path, 2 by an indirect one
		List<Construct3> nodes = model.getNodes();
		int n = nodes.size();
		// reach[i][j]: a path leads from i to j; indirect[i][j]: one of two steps or more does
		boolean[][] reach = new boolean[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				reach[i][j] = model.hasEdge(i, j);
		for (int k = 0; k < n; k++)
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					reach[i][j] |= reach[i][k] && reach[k][j];
		boolean[][] indirect = new boolean[n][n];
		// A first edge i -> k followed by any path from k to j gives at least two edges; with A ->
		// B -> C only, A -> C is indirect but A -> B is not.
		for (int i = 0; i < n; i++)
			for (int k = 0; k < n; k++)
				if (model.hasEdge(i, k))
					for (int j = 0; j < n; j++)
						indirect[i][j] |= reach[k][j];
		List<Construct3[]> pairs = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		// Rows are ordered by source index, then by target index.
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (minimumSteps == 0 ? model.hasEdge(i, j) : minimumSteps == 1 ? reach[i][j] : indirect[i][j]) {
					pairs.add(new Construct3[] { nodes.get(i), nodes.get(j) });
					rows.add(nodes.get(i).getCaption() + " -> " + nodes.get(j).getCaption());
				}
		List<Matrix> parts = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		if (original != null) {
			parts.add(original);
			// The whole sample's column is headed by its translated title when it has one, else by
			// its name.
			columns.add(original.getTitle() != null ? original.getTitle().translation() : original.getName());
		}
		for (Matrix segment : segments) {
			parts.add(segment);
			columns.add(segment.getName());
		}
		Matrix<String, String> table = new Matrix<>(rows, columns);
		for (int p = 0; p < pairs.size(); p++) {
			for (int c = 0; c < parts.size(); c++) {
				Matrix part = parts.get(c);
				// Paths are read with the source as row key and the target as column key; a part
				// lacking either gets NaN.
				int row = part.rowIndex(pairs.get(p)[0]);
				int column = part.columnIndex(pairs.get(p)[1]);
				table.set(p, c, row < 0 || column < 0 ? Double.NaN : part.get(row, column));
			}
		}
		return table;
	}

	/**
	 * The matrix as a list: one row per pair (named like "A -> B"), in the order of the pairs, with
	 * the matrix value at the pair's row and column in one column named as given.
	 */
	public static <R, C> Matrix<Link<R, C>, String> toList(Matrix<R, C> matrix, List<Link<R, C>> pairs, String column) {
		// The list gets no name.
		return buildEffectsList(matrix, pairs, column, null, false);
	}

	/**
	 * The mean of each construct of the model, read from the first column (the mean) of the score
	 * descriptives; NaN for a construct the descriptives lack.
	 */
	public static Matrix<Construct3, String> withMeanValues(AdjacencyMatrix<Construct3> constructs,
			Matrix<Construct3, String> scoreDescriptives) {
		// One column, headed by the translated mean label, with the model's constructs in node
		// order.
		Matrix<Construct3, String> means = new Matrix<>(constructs.getNodes(), List.of(Translation.DataFileEditor_mean.translation()));
		for (int i = 0; i < means.rows(); i++) {
			// Constructs are matched by key, so the descriptives may order or omit them.
			int row = scoreDescriptives.rowIndex(constructs.getNodes().get(i));
			means.set(i, 0, row < 0 ? Double.NaN : scoreDescriptives.get(row, 0));
		}
		return means;
	}
}
