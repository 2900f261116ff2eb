/*
 * Compares MultipleRegressionAlgorithm with Apache Commons Math on seeded data. Coefficients,
 * standard errors, R², adjusted R² and the residual sum of squares must match
 * OLSMultipleLinearRegression; the standardized slope of a one-predictor model must equal the
 * Pearson correlation; and the Q-Q plot must pair the sorted residuals with normal quantiles.
 */
package com.solrirel.integrity8;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing4.DataPoint;

class MultipleRegressionAlgorithmTest {

	/**
	 * No scale information is given; only the id, the caption and the metric flag carry values.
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

	/** n cases of y = 1 + 2 x1 - 0.5 x2 + noise, the columns x1, x2, y. */
	private static Dataset dataset(int n, int predictors) {
		List<Construct2> x = new ArrayList<>();
		for (int j = 1; j <= predictors; j++)
			x.add(variable("x" + j));
		Construct2 y = variable("y");
		List<Construct2> columns = new ArrayList<>(x);
		columns.add(y);
		List<String> cases = new ArrayList<>();
		for (int i = 1; i <= n; i++)
			cases.add(String.valueOf(i));
		Matrix<String, Construct2> table = new Matrix<>(cases, columns);
		Random random = new Random(7);
		for (int i = 0; i < n; i++) {
			// The outcome starts at the intercept 1 plus noise; predictor j is drawn with standard
			// deviation j + 1, and the first predictor adds 2 times itself while every later one
			// adds -0.5 times itself.
			double value = 1 + random.nextGaussian();
			for (int j = 0; j < predictors; j++) {
				double xij = random.nextGaussian() * (j + 1);
				table.set(i, j, xij);
				value += (j == 0 ? 2 : -0.5) * xij;
			}
			// The outcome goes into the last column, index predictors, after all the predictor
			// columns.
			table.set(i, predictors, value);
		}
		return new Dataset(table, y, x, Map.of());
	}

	@Test
	void coefficientsStandardErrorsAndRSquareMatchOrdinaryLeastSquares() {
		Dataset data = dataset(30, 2);
		AppEntry result = new MultipleRegressionAlgorithm(false).estimate(data, new ModelFileSettings());

		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		Matrix<String, Construct2> table = data.getDataTable();
		double[][] x = new double[30][];
		for (int i = 0; i < 30; i++)
			x[i] = new double[] { table.get(i, 0), table.get(i, 1) };
		// Commons Math adds the intercept itself, so its parameters come in the order intercept,
		// x1, x2, and the algorithm's values must follow the same order.
		ols.newSampleData(table.getColumn(2), x);

		assertArrayEquals(ols.estimateRegressionParameters(), result.unstandardizedCoefficients().values(), 1e-9);
		assertArrayEquals(ols.estimateRegressionParametersStandardErrors(), result.standardErrors().values(), 1e-9);
		assertEquals(ols.calculateRSquared(), result.getRSquare(), 1e-12);
		assertEquals(ols.calculateAdjustedRSquared(), result.getAdjustedRSquare(), 1e-12);
		assertEquals(ols.calculateResidualSumOfSquares(), result.errorSumOfSquares(), 1e-9);
	}

	@Test
	void standardizedSlopeOfASimpleRegressionIsTheCorrelation() {
		Dataset data = dataset(25, 1);
		AppEntry result = new MultipleRegressionAlgorithm(true).estimate(data, new ModelFileSettings());

		double r = new PearsonsCorrelation().correlation(data.getDataTable().getColumn(0), data.getDataTable().getColumn(1));
		// Row 0, the intercept, must be exactly 0, and row 1 must equal r, because with both
		// variables scaled to unit variance the slope of a simple regression is their correlation.
		assertEquals(0, result.standardizedCoefficients().get(0, 0));
		assertEquals(r, result.standardizedCoefficients().get(1, 0), 1e-12);
	}

	@Test
	void qqPlotPairsEachSortedResidualWithItsNormalQuantile() {
		// The residuals sort to -1.2, 0.4 and 2.5; the plotting positions i / (n + 1) give
		// probabilities 0.25, 0.5 and 0.75, so the middle point's x is the normal quantile 0.
		Matrix<String, Construct2> residuals = new Matrix<>(List.of("1", "2", "3"), List.of(variable("e")), new double[] { 0.4, -1.2, 2.5 });
		DataPoint[] points = RegressionPlots.qqPlot(residuals).getSeries().get(0).getDataPoints();

		double[] sorted = { -1.2, 0.4, 2.5 };
		for (int i = 0; i < 3; i++) {
			assertEquals(new NormalDistribution().inverseCumulativeProbability((i + 1) / 4.0), points[i].getX(), 1e-12);
			assertEquals(sorted[i], points[i].getY());
		}
	}
}
