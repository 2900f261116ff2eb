/*
 * Runs the multigroup comparison on a small PLS model split into two case groups, then checks its
 * tables against PLS estimates of each group on its own. The comparison is built once with
 * sequential bootstrapping. Each group's table is then estimated again with the plain PLS
 * algorithm under the same settings object. This lets the PLS-MGA difference and the first
 * bootstrap column be matched exactly to those separate estimates, and the last column of every
 * compared table is checked as a probability.
 */
package com.solrirel.account.session2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.BootstrappingAlgorithmSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.jarverify.SmallPlsModel;

/**
 * A multigroup comparison of two halves of one data set: every statistic gets its five tables,
 * the PLS-MGA differences are those of the groups' own PLS estimates, and the p values are
 * probabilities.
 */
class GroupComparisonAlgorithmTest {

	/**
	 * Bootstrap samples per group; none of the checks below depends on how many are drawn.
	 */
	private static final int SAMPLES = 25;

	@Test
	void twoGroupsAreComparedStatisticByStatistic() {
		WeightingModelReport model = SmallPlsModel.create(160, 3, 7);
		ModelFileSettings settings = new ModelFileSettings();
		settings.getTTestAlgorithmSettings().setGroupsA(Set.of(SmallPlsModel.FIRST));
		settings.getTTestAlgorithmSettings().setGroupsB(Set.of(SmallPlsModel.SECOND));
		BootstrappingAlgorithmSettings bootstrapping = settings.getBootstrappingAlgorithmSettings();
		bootstrapping.setSamples(SAMPLES);
		// The bootstrapping settings live in the same settings object that is later handed to the
		// two plain PLS runs.
		bootstrapping.setParallelProcessing(false);

		AppEntry result = (AppEntry) new GroupComparisonAlgorithm(false).createStageEstimator(model, settings,
				ProgressReporter.noOp());

		assertEquals(2, result.getCaseGroups().size());
		// withTables restricts the model to one group's table; get(0, 1) is read as the path from
		// the first to the second construct, which is the A -> B row of the comparison tables.
		ConstructResult first = (ConstructResult) new PlsAlgorithm().createStageEstimator(
				model.withTables(model.getTablesByType().get(SmallPlsModel.FIRST), null), settings, ProgressReporter.noOp());
		ConstructResult second = (ConstructResult) new PlsAlgorithm().createStageEstimator(
				model.withTables(model.getTablesByType().get(SmallPlsModel.SECOND), null), settings, ProgressReporter.noOp());

		// PLS-MGA: one pair, so difference, p value original and p value new
		Matrix henseler = result.getPathCoefficientsHenseler();
		assertEquals(3, henseler.columns());
		assertEquals(3, henseler.rows());
		int ab = GroupTables.rowOf(henseler, "A -> B");
		assertTrue(ab >= 0, "row A -> B in " + henseler.getRowKeys());
		// The PLS-MGA difference in column 0 is group one minus group two, in that order.
		assertEquals(first.getPathCoefficients().get(0, 1) - second.getPathCoefficients().get(0, 1), henseler.get(ab, 0), 1e-9);

		// bootstrap results: originals, means, deviations, t values, p values of both groups
		Matrix bootstrap = result.getPathCoefficientsBootstrap();
		// Five statistics for each of the two groups give 10 columns, and column 0 holds the first
		// group's original estimate.
		assertEquals(10, bootstrap.columns());
		assertEquals(first.getPathCoefficients().get(0, 1), bootstrap.get(GroupTables.rowOf(bootstrap, "A -> B"), 0), 1e-9);

		// In every compared table the last column is a p value, so each row's last cell must lie
		// in [0, 1].
		for (Matrix table : List.of(henseler, result.getPathCoefficientsChin(), result.getPathCoefficientsSatterthwaite(),
				result.getOuterLoadingsChin(), result.getTotalEffectsHenseler()))
			for (int r = 0; r < table.rows(); r++) {
				double p = table.get(r, table.columns() - 1);
				assertTrue(p >= 0 && p <= 1, "p value " + p);
			}
		// quality criteria are compared only under complete bootstrapping
		assertNull(result.getRSquareChin());
	}
}
