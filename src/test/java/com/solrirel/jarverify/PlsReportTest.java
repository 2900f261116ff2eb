/*
 * Builds the small simulated model, estimates it with the PLS algorithm and lets the PLS report
 * fill a report model, then checks two result tables against the estimate itself. The path
 * coefficient list is found as the three-by-one table of the final section, and the reliability
 * table as the first table of the quality section. Each checked cell must equal the matching cell
 * of the estimate's matrices to within 1e-12.
 */
package com.solrirel.jarverify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

/**
 * The PLS report: the sections read the estimate, and the list forms name each path or
 * indicator link with its value.
 */
class PlsReportTest {

	/** The result tables are headed by translated texts: the constant names stand in for them. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * Compares the parent by identity, so the group must hold the very title constant passed in;
	 * the result is empty when no group of that report type has it.
	 */
	private static Optional<BookingGroup> section(ReportModel report, ReportType type, Translation title) {
		return report.getItems(type).stream().filter(g -> g.getParent() == title).findFirst();
	}

	@Test
	void thePathCoefficientListNamesEachPathWithItsCoefficient() {
		WeightingModelReport model = SmallPlsModel.create(150, 3, 11);
		ModelFileSettings settings = new ModelFileSettings();
		// the model factory names the run after the model file
		settings.getDataSettings().setModelName("model");
		// The cast assumes the PLS algorithm's stage estimator is of the result type the report
		// reads; any other type fails here with a ClassCastException.
		LicenseServerSettings result = (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(model, settings,
				ProgressReporter.noOp());
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model", 1000L);
		// The first constructor argument is left null; the report is filled from the model, the
		// estimate and the settings.
		new PlsReport(null, model, result, settings).fillOutput(report);

		BookingGroup paths = section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients).orElseThrow();
		List<Triple> tables = paths.listTables();
		// The list form is picked by its shape: three paths give three rows with one value column,
		// which sets it apart from the other tables of the section.
		Triple list = tables.stream().filter(t -> t.rows() == 3 && t.columns() == 1).findFirst().orElseThrow();
		// A -> B, A -> C, B -> C in name order
		assertEquals("A -> B", String.valueOf(list.getRowHeader(0)));
		// Row 0 is A -> B, so its value must match cell (0, 1) of the path matrix, source A by row
		// and target B by column; row 2, B -> C, matches cell (1, 2).
		assertEquals(result.getPathCoefficients().get(0, 1), ((Number) list.getValue(0, 0)).doubleValue(), 1e-12);
		assertEquals("B -> C", String.valueOf(list.getRowHeader(2)));
		assertEquals(result.getPathCoefficients().get(1, 2), ((Number) list.getValue(2, 0)).doubleValue(), 1e-12);

		// every construct has three reflective indicators: alpha, rho_A, rho_C and AVE side by side
		Triple reliability = section(report, ReportType.QUALITY, Translation.PlsAlgorithm_reliability_and_validity)
				.orElseThrow().listTables().get(0);
		assertEquals(3, reliability.rows());
		assertEquals(4, reliability.columns());
		// Column 0 holds alpha and column 3 the AVE, in the order alpha, rho_A, rho_C, AVE; row 2
		// is construct C and row 0 construct A.
		assertEquals(result.getCronbachsAlpha().get(2, 0), ((Number) reliability.getValue(2, 0)).doubleValue(), 1e-12);
		assertEquals(result.getAverageVariance().get(0, 0), ((Number) reliability.getValue(0, 3)).doubleValue(), 1e-12);
	}
}
