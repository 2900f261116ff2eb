/*
 * Checks the permutation test of necessary condition analysis on a seeded sample of 60 cases. In
 * this sample the outcome is the first condition times a uniform draw from 0 to 1, so it never
 * exceeds that condition, while the second condition is independent noise. With 200 permutations
 * run in one thread, the first condition must come out significant and the noise must not. The
 * test tables must also repeat the p values in their third column.
 */
package com.solrirel.integrity9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.core.SeedGenerator;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing9.Translation;

class NcaPermutationAnalysisTest {

	/** The program loads its texts at start; the tables are headed by them: the constant names stand in. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * Each call draws a new random id, and the caption labels the variable in the results.
	 */
	private static Construct2 variable(String caption) {
		UUID id = UUID.randomUUID();
		return new Construct2() {
			public UUID getId() {
				return id;
			}

			/** The scope of the analysis is the range of the scale: every value lies in 0 to 10. */
			public ScaleInformation getScaleInformation() {
				return new ScaleInformation(ScaleType.METRIC, 0.0, 10.0);
			}

			public boolean isMetric() {
				return true;
			}

			public String getCaption() {
				return caption;
			}

			public ScaleType getScaleType() {
				return null;
			}
		};
	}

	/**
	 * 60 cases: the outcome never exceeds the first condition (a necessary condition), the second
	 * condition is unrelated noise.
	 */
	private static Dataset dataset() {
		Construct2 necessary = variable("necessary");
		Construct2 noise = variable("noise");
		Construct2 outcome = variable("outcome");
		List<String> cases = new ArrayList<>();
		for (int i = 0; i < 60; i++)
			cases.add("case " + i);
		Matrix<String, Construct2> table = new Matrix<>(cases, List.of(necessary, noise, outcome));
		// Seed 4 fixes the sample, so the p value thresholds below hold on every run.
		Random random = new Random(4);
		for (int i = 0; i < 60; i++) {
			double x = random.nextDouble() * 10;
			table.set(i, 0, x);
			table.set(i, 1, random.nextDouble() * 10);
			// With x in 0 to 10 and the factor in 0 to 1, each outcome lies between 0 and x, so no
			// case lies above the line outcome = x. For example, x = 6 and a draw of 0.5 give 3.
			table.set(i, 2, x * random.nextDouble());
		}
		// The conditions are passed in the order necessary, noise, which makes row 0 of the p
		// value tables the necessary condition and row 1 the noise.
		return new Dataset(table, outcome, List.of(necessary, noise), Map.of(SeedType.FIXED, new SeedGenerator(SeedType.FIXED)));
	}

	@Test
	void aNecessaryConditionIsSignificantAndNoiseIsNot() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getNcaPermutationAlgorithmSettings().setSamples(200);
		settings.getNcaPermutationAlgorithmSettings().setParallelProcessing(false);
		PermutationResult result = new NcaPermutationAnalysis().estimate(dataset(), settings);

		// There is one row per permutation.
		assertEquals(200, result.getCeMatrix().rows());
		assertTrue(result.getCePValue().get(0, 0) < 0.05, "p of the necessary condition " + result.getCePValue().get(0, 0));
		assertTrue(result.getCePValue().get(1, 0) > 0.05, "p of the noise " + result.getCePValue().get(1, 0));
		// the test table repeats the p values next to the effect sizes
		assertEquals(result.getCePValue().get(0, 0), result.getCeTest().get(0, 2));
		assertEquals(result.getCrPValue().get(0, 0), result.getCrTest().get(0, 2));
	}
}
