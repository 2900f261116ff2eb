/*
 * Runs the POS segmentation algorithm on generated two-segment data of 120 cases and checks the
 * estimate, the refusal of a construct it cannot target, and the report built from an estimate.
 * Each test builds fresh ModelFileSettings, narrows the POS settings, and calls
 * createStageEstimator with a progress reporter that does nothing. The result is cast to
 * PlsResults, so a successful estimate must have that type. The report test passes the same data,
 * results and settings to createPosReport and lets the writer fill a ReportModel.
 */
package com.solrirel.licensing.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.account.session.TwoSegmentModel;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.pos.OptimizationCriterion;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

/**
 * POS on data made of two segments with opposite paths, from a random cut.
 */
class PosSegmentationAlgorithmTest {

	/** The result tables are headed by translated texts: the constant names stand in for them. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * Number of generated cases; the sizes test also requires both segment sizes to add up to
	 * exactly this and the final partition to have this many rows.
	 */
	private static final int CASES = 120;

	@Test
	void movesCasesWhileTheObjectiveGrows() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPosAlgorithmSettings().setGroups(2);
		settings.getPosAlgorithmSettings().setMaxIterations(20);
		settings.getPosAlgorithmSettings().setSearchDepth(10);
		settings.getPosAlgorithmSettings().setOptimizationCriterion(OptimizationCriterion.SUM_OF_ALL_R_SQUARES);

		// A null return would pass the cast and then fail at the first getter, so this line also
		// requires a non-null estimate.
		PlsResults results = (PlsResults) new PosSegmentationAlgorithm()
				.createStageEstimator(TwoSegmentModel.create(CASES, 3), settings, ProgressReporter.noOp());

		Matrix history = results.getObjectiveHistory();
		// The first column of each history row must not fall below the row before by more than
		// 1e-12, which allows rounding noise: 0.5 followed by 0.4999999999999995 still passes.
		for (int i = 1; i < history.rows(); i++)
			assertTrue(history.get(i, 0) >= history.get(i - 1, 0) - 1e-12, "objective dropped at " + i);
		// Besides never falling, the objective must have risen at least once between the first and
		// the last row.
		assertTrue(history.get(history.rows() - 1, 0) > history.get(0, 0));

		Matrix sizes = results.getSegmentSizes();
		// A tolerance of zero: every case must fall in exactly one of the two groups, so 70 and 50
		// pass and 70 and 49 do not.
		assertEquals(CASES, sizes.get(0, 0) + sizes.get(0, 1), 0);
		Matrix relative = results.getSegmentSizesRelative();
		// The relative sizes are percentages, so 70 and 50 cases give about 58.33 and 41.67, which
		// sum to 100.
		assertEquals(100, relative.get(0, 0) + relative.get(0, 1), 1e-9);
		assertEquals(CASES, results.getFinalPartition().rows());
		assertEquals(2, results.getSegmentPathCoefficients().size());
	}

	@Test
	void aTargetConstructWithoutPredecessorsGivesNoResult() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPosAlgorithmSettings().setOptimizationCriterion(OptimizationCriterion.SUM_OF_R_SQUARES);
		// With the plain R-square criterion the local construct is the one whose R square is
		// optimized; per the test name, A has no predecessors and so has no R square.
		settings.getPosAlgorithmSettings().setLocalConstruct("A");

		assertNull(new PosSegmentationAlgorithm().createStageEstimator(TwoSegmentModel.create(CASES, 3), settings,
				ProgressReporter.noOp()));
	}

	@Test
	void reportHoldsTheSegmentTablesAndCharts() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getDataSettings().setModelName("model");
		settings.getPosAlgorithmSettings().setMaxIterations(5);
		settings.getPosAlgorithmSettings().setSearchDepth(5);
		// The same data object is passed to both the estimator and the report writer.
		WeightingModelReport data = TwoSegmentModel.create(CASES, 8);
		PosSegmentationAlgorithm algorithm = new PosSegmentationAlgorithm();
		PlsResults results = (PlsResults) algorithm.createStageEstimator(data, settings, ProgressReporter.noOp());

		// The writer fills this empty model; the cast on the next line requires createPosReport to
		// return a PlsPosReportWriter.
		ReportModel report = new ReportModel(AlgorithmType.POS, "model");
		((PlsPosReportWriter) algorithm.createPosReport(data, results, settings)).fillOutput(report);

		// The final and quality sections and the chart list must each hold at least one item.
		assertFalse(report.getItems(ReportType.FINAL).isEmpty());
		assertFalse(report.getItems(ReportType.QUALITY).isEmpty());
		assertFalse(report.getCharts().isEmpty());
		// one score column per indicator, the group assignment and the case index
		assertEquals(6 + 2, report.getParameters().size());
	}
}
