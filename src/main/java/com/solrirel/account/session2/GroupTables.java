/*
 * Holds the static helpers the multigroup tables are built from, and keeps no state between calls.
 * byStatistic merges per-group tables side by side, matching row labels by their text.
 * comparePairs takes the estimated cells of one group's bootstrap samples and labels them. For
 * each pair and cell, it feeds both groups' means and standard deviations to a PairTest and turns
 * the returned t value and degrees of freedom into a p value.
 */
package com.solrirel.account.session2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.TDistribution;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.licensing9.Translation;

/**
 * What the multigroup tests share: the rows of a compared statistic, the per-group tables lined
 * up by row, group sizes and p values.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class GroupTables {

	private GroupTables() {
	}

	/**
	 * The label of cell (row, column) in a result table: the row itself for a one-column statistic
	 * (R square, reliabilities), else the link from the row to the column, as the bootstrap
	 * statistics tables label them.
	 */
	static Object cellLabel(Object row, Object column, int columns) {
		// With one column the row key alone identifies the cell; with more columns the label is a
		// Link from the row key to the column key.
		return columns == 1 ? row : new Link<>(row, column, true);
	}

	/**
	 * The cells of the samples that hold an estimate: valid in every sample and not zero in all of
	 * them (a zero in every sample is a path or loading the model does not have). Each entry is
	 * {row, column}.
	 */
	static List<int[]> estimatedCells(BootstrapResult samples) {
		List<int[]> cells = new ArrayList<>();
		int columns = samples.getColumnKeys().size();
		for (int i = 0; i < samples.getLabels().size(); i++) {
			for (int j = 0; j < columns; j++) {
				double[] values = samples.getSampleValues(i, j);
				// An empty sample array counts as invalid, so a cell without samples is never
				// listed.
				boolean valid = values.length > 0;
				boolean nonZero = false;
				for (double v : values) {
					valid &= Double.isFinite(v);
					// One non-finite value drops the cell, and a single non-zero value keeps it.
					// For example, samples {0, 0.3, 0} are kept, while {0, 0, 0} and {0.2, NaN}
					// are dropped.
					nonZero |= v != 0.0;
				}
				if (valid && nonZero)
					cells.add(new int[] { i, j });
			}
		}
		return cells;
	}

	/** The labels of the given cells of the samples, see {@link #cellLabel}. */
	static List<Object> labels(BootstrapResult samples, List<int[]> cells) {
		List<Object> labels = new ArrayList<>();
		int columns = samples.getColumnKeys().size();
		for (int[] cell : cells)
			labels.add(cellLabel(samples.getLabels().get(cell[0]), samples.getColumnKeys().get(cell[1]), columns));
		return labels;
	}

	/** The row of table whose label reads as label does, or -1. */
	static int rowOf(Matrix table, Object label) {
		List keys = table.getRowKeys();
		// Labels are compared by their text, not by equals, so two label objects that print the
		// same count as the same row. A null label reads as "null", and the first match wins.
		String text = String.valueOf(label);
		for (int i = 0; i < keys.size(); i++)
			if (text.equals(String.valueOf(keys.get(i))))
				return i;
		return -1;
	}

	/**
	 * Lines up one table per group: the rows of the first group's table, and for each column of
	 * it one column per group (all groups' first columns, then all groups' second columns, ...).
	 * A row a group's table lacks is NaN there. columnName names a column from the statistic's
	 * index and the group's name.
	 */
	static Matrix<Object, String> byStatistic(Collection<CaseGroup> groups, Map<CaseGroup, Matrix> tables,
			ColumnName columnName) {
		// The group that comes first in iteration order must have a table. Its rows and its column
		// count fix the shape of the result, so rows that only other groups have do not appear.
		Matrix first = tables.get(groups.iterator().next());
		int statistics = first.columns();
		List<String> columns = new ArrayList<>();
		for (int s = 0; s < statistics; s++)
			for (CaseGroup group : groups)
				columns.add(columnName.of(s, first.getColumnKey(s), group.getName()));
		Matrix<Object, String> result = new Matrix<>(new ArrayList<>(first.getRowKeys()), columns);
		int g = 0;
		for (CaseGroup group : groups) {
			Matrix table = tables.get(group);
			for (int i = 0; i < result.rows(); i++) {
				int row = table == null ? -1 : rowOf(table, result.getRowKey(i));
				for (int s = 0; s < statistics; s++)
					result.set(i, s * groups.size() + g, row < 0 ? Double.NaN : table.get(row, s));
			}
			g++;
		}
		return result;
	}

	/** Names a column of a merged table. */
	interface ColumnName {
		String of(int statistic, Object statisticName, String group);
	}

	/** The number of cases of the group: the rows of its data table. */
	static int groupSize(WeightingModelReport data, CaseGroup group) {
		Matrix table = data.getTablesByType().get(group);
		// A group with no data table counts as 0 cases.
		return table == null ? 0 : table.rows();
	}

	/**
	 * The p value of a t value with the given degrees of freedom; tailNumber is
	 * TailType.getNumber() (1 two-tailed, 2 one-tailed), as in the bootstrap statistics.
	 */
	static double pValue(double t, double degreesOfFreedom, double tailNumber) {
		// A NaN or infinite t, or degrees of freedom that are NaN, zero or negative, give NaN
		// instead of a probability.
		if (!Double.isFinite(t) || !(degreesOfFreedom > 0))
			return Double.NaN;
		TDistribution distribution = new TDistribution(null, degreesOfFreedom);
		// The two-sided tail area is divided by tailNumber. For example, t = 2 with 20 degrees of
		// freedom gives about 0.059 two-tailed (1) and about 0.030 one-tailed (2).
		return 2 * (1 - distribution.cumulativeProbability(Math.abs(t))) / tailNumber;
	}

	/**
	 * A t test of the difference between two groups' estimates: from the difference, each group's
	 * bootstrap standard deviation and its number of cases, {t, degrees of freedom}.
	 */
	interface PairTest {
		double[] test(double difference, double sd1, int n1, double sd2, int n2);
	}

	/**
	 * Compares every pair of groups cell by cell with the given t test. The estimate of a group is
	 * the mean of its bootstrap samples, its standard error their standard deviation. The rows are
	 * the estimated cells of the first group of the first pair; the columns the differences of all
	 * pairs, then their t values, then their p values.
	 */
	static Matrix<Object, String> comparePairs(List<? extends List<CaseGroup>> pairs, WeightingModelReport data,
			double tailNumber, Map<CaseGroup, BootstrapResult> samples, PairTest test) {
		// Pairs must be non-empty and hold two groups each. Cells are chosen from the first group
		// of the first pair only, and the same row and column indices are then read from every
		// group's samples, so all groups' samples must share one layout.
		BootstrapResult reference = samples.get(pairs.get(0).get(0));
		List<int[]> cells = estimatedCells(reference);
		int n = pairs.size();
		List<String> columns = new ArrayList<>();
		for (List<CaseGroup> pair : pairs)
			columns.add(Translation.MgaAlgorithm_diff_x_y.withParameters(pair.get(0).getName(), pair.get(1).getName()).translation());
		for (List<CaseGroup> pair : pairs)
			columns.add(Translation.MgaAlgorithm_t_value_x_vs_y.withParameters(pair.get(0).getName(), pair.get(1).getName()).translation());
		for (List<CaseGroup> pair : pairs)
			columns.add(Translation.MgaAlgorithm_p_value_x_vs_y.withParameters(pair.get(0).getName(), pair.get(1).getName()).translation());
		// With three pairs, columns 0 to 2 hold the differences, 3 to 5 the t values and 6 to 8
		// the p values; columns p, n + p and 2n + p all belong to pair p.
		Matrix<Object, String> result = new Matrix<>(labels(reference, cells), columns);
		for (int p = 0; p < n; p++) {
			CaseGroup first = pairs.get(p).get(0);
			CaseGroup second = pairs.get(p).get(1);
			BootstrapResult samples1 = samples.get(first);
			BootstrapResult samples2 = samples.get(second);
			int n1 = groupSize(data, first);
			int n2 = groupSize(data, second);
			for (int c = 0; c < cells.size(); c++) {
				double[] values1 = samples1.getSampleValues(cells.get(c)[0], cells.get(c)[1]);
				double[] values2 = samples2.getSampleValues(cells.get(c)[0], cells.get(c)[1]);
				double difference = mean(values1) - mean(values2);
				// The sizes passed to the test are the groups' data-table row counts, not the
				// number of bootstrap samples.
				double[] t = test.test(difference, standardDeviation(values1), n1, standardDeviation(values2), n2);
				result.set(c, p, difference);
				result.set(c, n + p, t[0]);
				result.set(c, 2 * n + p, pValue(t[0], t[1], tailNumber));
			}
		}
		return result;
	}

	static double mean(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += v;
		// An empty array gives 0 / 0, which is NaN.
		return sum / values.length;
	}

	/** The standard deviation of the bootstrap values (divisor n - 1). */
	static double standardDeviation(double[] values) {
		double mean = mean(values);
		double sum = 0;
		for (double v : values)
			sum += (v - mean) * (v - mean);
		// A single value divides by 0 and gives NaN, which makes the t value and then the p value
		// NaN too.
		return Math.sqrt(sum / (values.length - 1));
	}
}
