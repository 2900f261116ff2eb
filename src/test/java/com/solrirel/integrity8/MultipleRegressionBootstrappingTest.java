/*
 * Checks the bootstrap of a multiple regression on a seeded sample. The dataset helper builds 80
 * cases with two predictors and a dependent variable. The test draws 100 bootstrap samples in one
 * thread and compares the reported original coefficients with a direct estimate of the same data.
 * It then checks that the p values separate the predictor that drives y from the one that does
 * not, and that the bias is the mean of the sampled coefficients less the original. The
 * translations are filled once before any test builds result tables.
 */
package com.solrirel.integrity8;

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

class MultipleRegressionBootstrappingTest {

	/** The program loads its texts at start; the tables are headed by them: the constant names stand in. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * Each call draws its own random id, so variables created with the same caption still carry
	 * different ids.
	 */
	private static Construct2 variable(String caption) {
		UUID id = UUID.randomUUID();
		return new Construct2() {
			public UUID getId() {
				return id;
			}

			public ScaleInformation getScaleInformation() {
				return null;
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

	/** 80 cases of y = 1 + 2 x1 + noise, with x2 unrelated to y (in this sample too: its OLS t is near 0). */
	private static Dataset dataset() {
		Construct2 x1 = variable("x1"), x2 = variable("x2"), y = variable("y");
		List<String> cases = new ArrayList<>();
		for (int i = 0; i < 80; i++)
			cases.add(String.valueOf(i));
		Matrix<String, Construct2> table = new Matrix<>(cases, List.of(x1, x2, y));
		// The fixed seed gives the same sample on every run, so the p value thresholds below hold
		// each time.
		Random random = new Random(1);
		for (int i = 0; i < 80; i++) {
			double a = random.nextGaussian(), b = random.nextGaussian();
			table.set(i, 0, a);
			table.set(i, 1, b);
			// Column 2 is y = 1 + 2a + noise, and b never enters it.
			table.set(i, 2, 1 + 2 * a + random.nextGaussian());
		}
		// The predictors are passed in the order x1, x2, so the assertions below read row 0 as x1
		// and row 1 as x2.
		return new Dataset(table, y, List.of(x1, x2), Map.of(SeedType.FIXED, new SeedGenerator(SeedType.FIXED)));
	}

	@Test
	void bootstrapsTheCoefficientsOfTheRegression() {
		Dataset data = dataset();
		ModelFileSettings settings = new ModelFileSettings();
		settings.getMultipleRegressionBootstrappingAlgorithmSettings().setSamples(100);
		settings.getMultipleRegressionBootstrappingAlgorithmSettings().setParallelProcessing(false);
		FimixResults result = new MultipleRegressionBootstrapping().runBootstrap(data, settings);

		// The direct estimate's coefficient tables carry the intercept in row 0. So its row 1
		// matches row 0 of the bootstrap path table, and its row 2 matches row 1.
		AppEntry original = new MultipleRegressionAlgorithm(false).estimate(data, settings);
		// the coefficients of the independent variables, without the intercept
		assertEquals(original.unstandardizedCoefficients().get(1, 0), result.unstandardizedPathCoefficients().get(0, 0), 1e-12);
		assertEquals(original.standardizedCoefficients().get(2, 0), result.standardizedPathCoefficients().get(1, 0), 1e-12);
		// There is one row per bootstrap sample, as many as set above.
		assertEquals(100, result.unstandardizedCoefficients().rows());
		// x1 drives y, x2 does not
		assertTrue(result.unstandardizedPValues().get(0, 0) < 0.01);
		assertTrue(result.unstandardizedPValues().get(1, 0) > 0.05);
		// the bias is the mean of the samples less the original
		double mean = 0;
		// Dividing each value by 100, the sample count set above, makes the sum the mean. A change
		// to the sample count must change this divisor too.
		for (double v : result.getPathSamples().getSampleValues(0, 0))
			mean += v / 100;
		assertEquals(mean - result.unstandardizedPathCoefficients().get(0, 0), result.getPathBiases().get(0, 0), 1e-9);
	}
}
