/*
 * Opens a BookingGroup in a report and returns a builder whose calls add tables, charts and notes
 * to that group in call order. Every add goes through addItem, which skips null. addMatrices
 * derives a bootstrap statistics table from three aligned matrices before adding it.
 */
package com.solrirel.core.report.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.Reducer;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.LabelledTexts;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Adds one section (a {@link BookingGroup} under a title) to a report and fills it with tables,
 * charts and notes, in the order the calls come.
 */
public final class ReportSection {

	private final BookingGroup group;

	/**
	 * Sections are created only through section, which has already put the group into the report.
	 */
	private ReportSection(BookingGroup group) {
		this.group = group;
	}

	/** Opens a new section with the given title at the end of the sections of this type. */
	public static ReportSection section(ReportModel report, ReportType type, LocalizedMessage title) {
		BookingGroup group = new BookingGroup(title);
		// The group joins the report before it has any items, so later adds show up in the report
		// through this same group object.
		report.addItem(type, group);
		return new ReportSection(group);
	}

	/** Adds a table, a chart or a note; null (a result the algorithm did not produce) adds nothing. */
	public ReportSection addItem(LicenseStatusSource item) {
		if (item != null) {
			group.addItem(item);
		}
		return this;
	}

	public ReportSection addChart(ChartBuilder chart) {
		return addItem(chart);
	}

	/** Adds the table under the given title. */
	public ReportSection addField(LocalizedMessage title, Triple<?, ?, ?> table) {
		// The title is set on the caller's table object itself, and only when the table is not
		// null.
		if (table != null) {
			table.setTitle(title);
		}
		return addItem(table);
	}

	/** Adds a text shown under the given label, in place of a result that is not there. */
	public ReportSection addNote(LocalizedMessage label, LocalizedMessage... texts) {
		return addItem(new LabelledTexts(label, texts));
	}

	public ReportSection withTables(List<? extends Triple<?, ?, ?>> tables) {
		// Null entries in the list are skipped by addItem; a null list is not.
		tables.forEach(this::addItem);
		return this;
	}

	/** Shows the section opened in the report viewer. */
	public ReportSection expand() {
		group.setActive(true);
		return this;
	}

	/** Adds every table of the list in list order; a null table adds nothing. */
	@SuppressWarnings("rawtypes")
	public ReportSection setItems(List<? extends Triple> tables) {
		tables.forEach(this::addItem);
		return this;
	}

	/**
	 * Adds the tables of one bootstrap result, e.g. the estimates with their statistics, the
	 * confidence intervals and the bias-corrected intervals; a null table adds nothing.
	 */
	public ReportSection addColumns(Triple<?, ?, ?> first, Triple<?, ?, ?> second, Triple<?, ?, ?> third) {
		return addItem(first).addItem(second).addItem(third);
	}

	/**
	 * As {@link #addColumns(Triple, Triple, Triple)}; when noteIfEmpty is set and no table has a
	 * row, the section says the result is not contained instead.
	 */
	public ReportSection addColumns(Triple<?, ?, ?> first, Triple<?, ?, ?> second, Triple<?, ?, ?> third, boolean noteIfEmpty) {
		// The note replaces the tables only when all three are null or have no rows; for example,
		// two empty tables and one with rows add the tables as usual.
		if (noteIfEmpty && isEmpty(first) && isEmpty(second) && isEmpty(third)) {
			return addNote(Translation.common_info, Translation.ReportCommons_result_not_contained);
		}
		return addColumns(first, second, third);
	}

	/**
	 * Adds a table of the bootstrap statistics of the estimates: one row per estimate (per cell of
	 * a matrix of several columns that is neither zero nor missing), with the original estimate
	 * (O), the mean of the samples (M), their standard deviation (STDEV), the T statistic |O/STDEV|
	 * and its two-sided p value under the normal distribution. The highlighters of the original
	 * matrix mark the table. Nothing is added when the original matrix is null.
	 */
	public <R, C> ReportSection addMatrices(Matrix<R, C> original, Matrix<R, C> mean, Matrix<R, C> stdDev) {
		// Needs all three matrices, aligned by position; if any is null, nothing is added.
		if (original == null || mean == null || stdDev == null) {
			return this;
		}
		// With a single column, every row is kept, including zeros and NaN, and labelled by its
		// row header. With more columns, zero and NaN estimates are skipped and rows are labelled
		// "row -> column".
		boolean list = original.columns() == 1;
		List<String> rows = new ArrayList<>();
		List<double[]> values = new ArrayList<>();
		NormalDistribution normal = new NormalDistribution();
		// Columns form the outer loop, so the rows of the table are grouped by column.
		for (int j = 0; j < original.columns(); j++) {
			for (int i = 0; i < original.rows(); i++) {
				double o = original.get(i, j);
				if (!list && (o == 0 || Double.isNaN(o))) {
					continue;
				}
				double sd = stdDev.get(i, j);
				// For example, o = 0.392 and sd = 0.2 give t = 1.96 and p ≈ 0.05. An sd of 0 with
				// a nonzero o gives an infinite t and a p of 0.
				double t = Math.abs(o / sd);
				// NaN comes from 0/0 or a NaN input and is carried into p rather than passed to
				// the distribution.
				double p = Double.isNaN(t) ? Double.NaN : 2 * (1 - normal.cumulativeProbability(t));
				rows.add(list ? original.getRowHeader(i) : original.getRowHeader(i) + " -> " + original.getColumnHeaders().get(j));
				values.add(new double[] { o, mean.get(i, j), sd, t, p });
			}
		}
		// The column headers are translated when the table is built.
		Matrix<String, String> table = new Matrix<>(rows, List.of(
				Translation.BootstrappingAlgorithm_original_sample.translation(),
				Translation.BootstrappingAlgorithm_sample_mean.translation(),
				Translation.BootstrappingAlgorithm_standard_deviation.translation(),
				Translation.BootstrappingAlgorithm_t_statistics.translation(),
				Translation.BootstrappingAlgorithm_p_values.translation()));
		for (int i = 0; i < values.size(); i++) {
			table.setRow(i, values.get(i));
		}
		// If the original has no title, a fixed title is used.
		table.setTitle(original.getTitle() != null ? original.getTitle() : Translation.BootstrappingAlgorithm_mean_stdev_t_values_p_values);
		// The original's highlighters are copied to the new table as they are.
		for (Reducer<Double> highlighter : original.getHighlighters()) {
			table.withStyle(highlighter);
		}
		return addItem(table);
	}

	private static boolean isEmpty(Triple<?, ?, ?> table) {
		// A null table counts as empty, the same as one with zero rows.
		return table == null || table.rows() == 0;
	}
}
