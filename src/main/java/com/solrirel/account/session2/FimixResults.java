package com.solrirel.account.session2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.math3.distribution.NormalDistribution;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.licensing9.Translation;

/**
 * The PLS-MGA of the multigroup comparison: for every pair of groups the difference of the
 * original estimates and the probability that the first group's estimate does not exceed the
 * second's, with each estimate spread as its bootstrap standard deviation says (normal bootstrap
 * distributions).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class FimixResults {

	private static final NormalDistribution NORMAL = new NormalDistribution();

	private final List<? extends List<CaseGroup>> groupPairs;
	private final double tailNumber;

	/**
	 * @param tailNumber TailType.getNumber() of the bootstrapping settings
	 */
	FimixResults(List<? extends List<CaseGroup>> groupPairs, double tailNumber) {
		this.groupPairs = groupPairs;
		this.tailNumber = tailNumber;
	}

	/**
	 * For statistics whose rows link a row of the original matrix to one of its columns (paths,
	 * loadings, weights, effects). Rows whose link starts at none of labels are left out.
	 *
	 * @param originals each group's original estimates
	 * @param statistics each group's bootstrap statistics table (BootstrapTables columns)
	 * @param labels the row labels of the original matrices
	 * @param shouldContinue false once the run was cancelled; the result is then null
	 */
	Matrix<Object, String> calculate(Map<CaseGroup, Matrix> originals, Map<CaseGroup, Matrix> statistics, List labels,
			BooleanSupplier shouldContinue) {
		return compare(originals, statistics, labels, shouldContinue);
	}

	/** For statistics with one value a row (R square, reliabilities, specific indirect effects). */
	Matrix<Object, String> calculateWithoutLabels(Map<CaseGroup, Matrix> originals, Map<CaseGroup, Matrix> statistics,
			BooleanSupplier shouldContinue) {
		return compare(originals, statistics, null, shouldContinue);
	}

	private Matrix<Object, String> compare(Map<CaseGroup, Matrix> originals, Map<CaseGroup, Matrix> statistics, List labels,
			BooleanSupplier shouldContinue) {
		Matrix reference = statistics.get(groupPairs.get(0).get(0));
		List<Object> rows = new ArrayList<>();
		for (Object row : reference.getRowKeys())
			if (labels == null || !(row instanceof Link) || labels.contains(((Link) row).getLeft()))
				rows.add(row);
		int n = groupPairs.size();
		List<String> columns = new ArrayList<>();
		for (List<CaseGroup> pair : groupPairs)
			columns.add(Translation.MgaAlgorithm_diff_x_y.withParameters(pair.get(0).getName(), pair.get(1).getName()).translation());
		for (List<CaseGroup> pair : groupPairs)
			columns.add(Translation.MgaAlgorithm_p_value_original_x_vs_y.withParameters(pair.get(0).getName(), pair.get(1).getName()).translation());
		for (List<CaseGroup> pair : groupPairs)
			columns.add(Translation.MgaAlgorithm_p_value_new_x_vs_y.withParameters(pair.get(0).getName(), pair.get(1).getName()).translation());
		Matrix<Object, String> result = new Matrix<>(rows, columns);
		for (int p = 0; p < n; p++) {
			if (!shouldContinue.getAsBoolean())
				return null;
			CaseGroup first = groupPairs.get(p).get(0);
			CaseGroup second = groupPairs.get(p).get(1);
			for (int r = 0; r < rows.size(); r++) {
				Object row = rows.get(r);
				double difference = original(originals == null ? null : originals.get(first), statistics.get(first), row)
						- original(originals == null ? null : originals.get(second), statistics.get(second), row);
				double spread = Math.sqrt(square(deviation(statistics.get(first), row)) + square(deviation(statistics.get(second), row)));
				double z = difference / spread;
				result.set(r, p, difference);
				result.set(r, n + p, Double.isFinite(z) ? 1 - NORMAL.cumulativeProbability(z) : Double.NaN);
				result.set(r, 2 * n + p, Double.isFinite(z) ? 2 * (1 - NORMAL.cumulativeProbability(Math.abs(z))) / tailNumber : Double.NaN);
			}
		}
		return result;
	}

	/**
	 * The group's original estimate of the row: read from its original matrix where the row names
	 * a cell of it, else the original column of its statistics.
	 */
	private static double original(Matrix originals, Matrix statistics, Object row) {
		if (originals != null) {
			int i = row instanceof Link ? GroupTables.rowOf(originals, ((Link) row).getLeft()) : GroupTables.rowOf(originals, row);
			int j = row instanceof Link ? columnOf(originals, ((Link) row).getRight()) : 0;
			if (i >= 0 && j >= 0 && j < originals.columns())
				return originals.get(i, j);
		}
		int i = statistics == null ? -1 : GroupTables.rowOf(statistics, row);
		return i < 0 ? Double.NaN : statistics.get(i, BootstrapTables.COL_ORIGINAL_SAMPLE);
	}

	private static double deviation(Matrix statistics, Object row) {
		int i = statistics == null ? -1 : GroupTables.rowOf(statistics, row);
		return i < 0 ? Double.NaN : statistics.get(i, BootstrapTables.COL_STANDARD_DEVIATION);
	}

	private static int columnOf(Matrix matrix, Object column) {
		List keys = matrix.getColumnKeys();
		String text = String.valueOf(column);
		for (int j = 0; j < keys.size(); j++)
			if (text.equals(String.valueOf(keys.get(j))))
				return j;
		return -1;
	}

	private static double square(double value) {
		return value * value;
	}
}
