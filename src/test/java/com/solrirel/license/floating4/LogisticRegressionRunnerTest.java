/*
 * Runs the logistic regression runner on twelve cases with one metric predictor x and a binary
 * outcome y, then checks its result tables against facts that hold at any maximum likelihood fit.
 * The dataset names y as the outcome and x as the only predictor. Each test estimates afresh with
 * default settings and reads the coefficient, prediction, model fit or summary matrix.
 */
package com.solrirel.license.floating4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing9.Translation;

class LogisticRegressionRunnerTest {

	/** The program loads its texts at start; the tables are headed by them: the constant names stand in. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * Twelve cases with six events; x does not separate the outcome (y is 1 at 1.5 and 3.0 but 0
	 * at 2.0 and 3.5), so a finite maximum likelihood estimate exists.
	 */
	private static final double[] X = { 0.5, 1.0, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0, 1.2, 3.8 };
	private static final double[] Y = { 0, 0, 1, 0, 0, 1, 0, 1, 1, 1, 0, 1 };

	private static Construct2 variable(String caption) {
		UUID id = UUID.randomUUID();
		// Only the id, the caption and the metric flag are given; the scale information and scale
		// type are null.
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

	private static Dataset dataset() {
		Construct2 x = variable("x");
		Construct2 y = variable("y");
		List<String> cases = new ArrayList<>();
		for (int i = 0; i < X.length; i++)
			cases.add("case " + i);
		Matrix<String, Construct2> table = new Matrix<>(cases, List.of(x, y));
		// The columns are filled with copies, so the shared constant arrays stay unchanged.
		table.setColumn(0, X.clone());
		table.setColumn(1, Y.clone());
		return new Dataset(table, y, List.of(x), Map.of());
	}

	@Test
	void fitsTheInterceptAndSlopeAndComparesWithTheInterceptOnlyModel() {
		LogisticRegressionResult result = new LogisticRegressionRunner().estimate(dataset(), new ModelFileSettings());

		Matrix<?, ?> coefficients = result.getCoefficients();
		// Two rows: the intercept and the slope of x.
		assertEquals(2, coefficients.rows());
		// at the maximum likelihood with an intercept the predicted probabilities add up to the events
		double[] p = result.getPredictions().getColumn(0);
		double events = 0, predicted = 0;
		for (int i = 0; i < Y.length; i++) {
			events += Y[i];
			predicted += p[i];
		}
		assertEquals(events, predicted, 1e-6);

		// With 6 events in 12 cases the share is 0.5, and the intercept-only log likelihood is 12
		// ln 0.5, about -8.318.
		double share = events / Y.length;
		double nullLogLikelihood = Y.length * (share * Math.log(share) + (1 - share) * Math.log(1 - share));
		// Cell (0, 0) of the model fit must hold that null log likelihood, and cell (1, 7) one
		// minus the ratio of the fitted to the null log likelihood.
		assertEquals(nullLogLikelihood, result.getModelFit().get(0, 0), 1e-9);
		assertEquals(1 - result.getLogLikelihood() / nullLogLikelihood, result.getModelFit().get(1, 7), 1e-9);
	}

	@Test
	void pValuesAreTwoTailedFromTheWaldStatistic() {
		LogisticRegressionResult result = new LogisticRegressionRunner().estimate(dataset(), new ModelFileSettings());

		Matrix<?, ?> coefficients = result.getCoefficients();
		for (int i = 0; i < coefficients.rows(); i++) {
			// Columns are read as estimate, standard error, z and, in column 4, the two-tailed p
			// value 2(1 - Φ(|z|)) under the standard normal.
			double z = coefficients.get(i, 0) / coefficients.get(i, 1);
			assertEquals(z, coefficients.get(i, 2), 1e-9);
			assertEquals(2 * (1 - new NormalDistribution().cumulativeProbability(Math.abs(z))), coefficients.get(i, 4), 1e-9);
		}
	}

	@Test
	void theConfusionMatrixCountsEveryCaseOnce() {
		LogisticRegressionResult result = new LogisticRegressionRunner().estimate(dataset(), new ModelFileSettings());

		Matrix<?, ?> summary = result.getSummary();
		double counted = 0;
		// The first two columns of the first two rows are the confusion counts and must add up to
		// the twelve cases; column 2 of row 0 is that row's percent correct, so 4 of 6 would give
		// 66.67.
		for (int row = 0; row < 2; row++)
			counted += summary.get(row, 0) + summary.get(row, 1);
		assertEquals(Y.length, counted);
		double correct = summary.get(0, 0) / (summary.get(0, 0) + summary.get(0, 1)) * 100;
		assertEquals(correct, summary.get(0, 2), 1e-9);
	}
}
