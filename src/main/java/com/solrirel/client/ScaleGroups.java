/*
 * Tells covariance data apart from raw data by its column headers. toTextFlow first checks the
 * layout and returns null at once when it does not match. Otherwise it takes the indicator names
 * from the headers of the inner columns, the means and deviations from the trailing columns, the
 * n×n matrix cell by cell, and the case count from the first "#cases" cell. A malformed matrix
 * throws a TableReadException naming the offending column.
 */
package com.solrirel.client;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

/**
 * Recognises a covariance (or correlation) file among the columns read from a data file. Such a
 * file has a first column "cov" with the indicator names, one column per indicator with the
 * matrix entries, and the columns "#mean", "#stddev" and "#cases"; this is the layout that
 * {@link CovarianceExporter} writes.
 */
final class ScaleGroups {

	static final String MATRIX_COLUMN = "cov";
	static final String MEAN_COLUMN = "#mean";
	static final String STDDEV_COLUMN = "#stddev";
	static final String CASES_COLUMN = "#cases";

	private ScaleGroups() {
	}

	/**
	 * The covariance data in the columns, or null when the columns are raw data.
	 *
	 * @throws TableReadException when the columns have the covariance layout but the matrix is not
	 *             square or holds no number where one must be
	 */
	static ScaleGroup toTextFlow(List<ZentitleProvider> items) {
		// Needs at least the "cov" column, one indicator and the three trailing columns. Header
		// names are compared trimmed and ignoring case.
		if (items.size() < 5 || !MATRIX_COLUMN.equalsIgnoreCase(items.get(0).getName().trim())) {
			return null;
		}
		// n is the number of indicators. For example, 7 columns give n = 3, with means at index 4,
		// deviations at 5 and cases at 6.
		int n = items.size() - 4;
		ZentitleProvider means = items.get(n + 1);
		ZentitleProvider deviations = items.get(n + 2);
		ZentitleProvider cases = items.get(n + 3);
		if (!MEAN_COLUMN.equalsIgnoreCase(means.getName().trim()) || !STDDEV_COLUMN.equalsIgnoreCase(deviations.getName().trim())
				|| !CASES_COLUMN.equalsIgnoreCase(cases.getName().trim())) {
			return null;
		}
		List<CellValue> rowNames = items.get(0).getValues();
		// The matrix must have one row per indicator column, so only the number of rows in the
		// "cov" column is checked here; the names come from the headers.
		if (rowNames.size() != n) {
			throw new TableReadException(items.get(0).getName(), com.solrirel.integrity5.ImportError.CSV_FORMAT, null);
		}
		List<String> names = new ArrayList<>();
		List<ScaleGroup.ScaleEntry> entries = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			String name = items.get(i + 1).getName().trim();
			names.add(name);
			// Indicator i's mean and deviation are taken from row i of the trailing columns, as
			// getNumber returns them, null included.
			entries.add(new ScaleGroup.ScaleEntry(name, means.getValues().get(i).getNumber(), deviations.getValues().get(i).getNumber()));
		}
		Matrix<String, String> matrix = new Matrix<>(names, names);
		for (int row = 0; row < n; row++) {
			for (int col = 0; col < n; col++) {
				// The entry at (row, col) comes from row row of column col + 1, since column 0
				// holds the row names.
				Double value = items.get(col + 1).getValues().get(row).getNumber();
				// A missing or non-numeric matrix cell stops the import and names the column it
				// sits in.
				if (value == null) {
					throw new TableReadException(items.get(col + 1).getName(), com.solrirel.integrity5.ImportError.CSV_FORMAT, null);
				}
				matrix.setValue(names.get(row), names.get(col), value);
			}
		}
		// Only the first "#cases" cell is read. An empty or non-numeric cell gives 0, and intValue
		// truncates, so 99.7 becomes 99.
		Double caseCount = cases.getValues().isEmpty() ? null : cases.getValues().get(0).getNumber();
		return new ScaleGroup(caseCount != null ? caseCount.intValue() : 0, entries, matrix);
	}
}
