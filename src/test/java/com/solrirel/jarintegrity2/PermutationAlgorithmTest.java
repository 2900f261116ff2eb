/*
 * Checks the group comparison by permutation on a generated model with two groups. The settings
 * helper names the two groups, sets a small sample count and turns off parallel runs. The test
 * then estimates each group alone with PLS and compares: the result's path table must hold each
 * group's own estimate, their difference and a p value bounded by the sample count. A second test
 * checks that naming the same group twice is refused.
 */
package com.solrirel.jarintegrity2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.permutation.PermutationAlgorithmSettings;
import com.solrirel.catalog.item.Canvas;
import com.solrirel.common.ProgressReporter;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.jarverify.SmallPlsModel;
import com.solrirel.licensing9.Translation;

/**
 * A permutation test of two halves of one data set: the original difference is the difference of
 * the groups' own PLS estimates, and every p value lies between 1 / (samples + 1) and 1.
 */
class PermutationAlgorithmTest {

	/** The result tables are headed by translated texts: the constant names stand in for them. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * This count also sets the floor of every p value: with 30 samples the bound is 1 / 31, about
	 * 0.032.
	 */
	private static final int SAMPLES = 30;

	private static ModelFileSettings settings() {
		ModelFileSettings settings = new ModelFileSettings();
		PermutationAlgorithmSettings permutation = settings.getPermutationAlgorithmSettings();
		permutation.setGroupA(SmallPlsModel.FIRST);
		permutation.setGroupB(SmallPlsModel.SECOND);
		permutation.setSamples(SAMPLES);
		permutation.setParallelProcessing(false);
		return settings;
	}

	@Test
	void differencesAreTestedAgainstTheirPermutations() {
		WeightingModelReport model = SmallPlsModel.create(160, 3, 21);
		ModelFileSettings settings = settings();
		Canvas result = new PermutationAlgorithm(false).createStageEstimator(model, settings, ProgressReporter.noOp());

		// Each group's table is estimated on its own, giving the per-group coefficients that the
		// comparison must report.
		ConstructResult first = (ConstructResult) new PlsAlgorithm().createStageEstimator(
				model.withTables(model.getTablesByType().get(SmallPlsModel.FIRST), null), settings, ProgressReporter.noOp());
		ConstructResult second = (ConstructResult) new PlsAlgorithm().createStageEstimator(
				model.withTables(model.getTablesByType().get(SmallPlsModel.SECOND), null), settings, ProgressReporter.noOp());
		Matrix<?, String> paths = result.pathCoefficients();
		// rows: A -> B, A -> C, B -> C; columns: group one, group two, difference, ..., p value
		assertEquals(3, paths.rows());
		// Entry (0, 1) of a group's own path matrix is A -> B, which is row 0 of the result's path
		// table.
		assertEquals(first.getPathCoefficients().get(0, 1), paths.get(0, 0), 1e-9);
		assertEquals(second.getPathCoefficients().get(0, 1), paths.get(0, 1), 1e-9);
		// Column 2 is group one less group two.
		assertEquals(paths.get(0, 0) - paths.get(0, 1), paths.get(0, 2), 1e-12);
		for (Matrix<?, String> table : java.util.List.of(paths, result.outerLoadings(), result.outerWeights()))
			for (int r = 0; r < table.rows(); r++) {
				// Column 6 holds the p value in all three tables, and each must lie between 1 / 31
				// and 1.
				double p = table.get(r, 6);
				assertTrue(p >= 1.0 / (SAMPLES + 1) && p <= 1, "p value " + p);
			}
		// There is one row of permuted path coefficients per permutation.
		assertEquals(SAMPLES, result.permutationPathCoefficients().rows());
		// MICOM step 2: the composites of both groups' weights correlate almost perfectly
		assertTrue(result.micomOriginal().get(0, 0) > 0.9);
	}

	@Test
	void theSameGroupTwiceIsRefused() {
		ModelFileSettings settings = settings();
		// Setting both groups to FIRST must end in an IllegalArgumentException.
		settings.getPermutationAlgorithmSettings().setGroupB(SmallPlsModel.FIRST);
		assertThrows(IllegalArgumentException.class, () -> new PermutationAlgorithm(false)
				.createStageEstimator(SmallPlsModel.create(40, 3, 1), settings, ProgressReporter.noOp()));
	}
}
