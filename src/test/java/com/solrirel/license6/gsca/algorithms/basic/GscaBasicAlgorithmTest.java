/*
 * Runs GscaBasicAlgorithm on synthetic three-construct models from SmallPlsModel.create(cases,
 * block, seed), where block is the number of indicators per construct and seed fixes the data. The
 * tests check that scores have a mean square of 1, that a single-predictor path equals the score
 * correlation, the loadings and fit measures, that single indicators are reproduced exactly, that
 * the alternating least squares criterion never rises, and that reversing every indicator's sign
 * keeps the estimates positive. gscaData wraps a model's tables into ModelData, passing null or
 * empty lists for the parts these tests do not use.
 */
package com.solrirel.license6.gsca.algorithms.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.SmallPlsModel;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

class GscaBasicAlgorithmTest {

	private static ModelData gscaData(WeightingModelReport model, Matrix<String, Construct2> data) {
		// The data's row count serves as the case list, and the model's construct table and
		// indicator map give the inner and outer structure.
		return new ModelData(data, null, null, data.rows(), null, model.getTablesByType(), model.getStringTablesByType(),
				model.getMagicIndicatorsByKey(), null, null, model.getConstructTable(), model.getConstructIndicatorMap(),
				List.of(), List.of(), List.of());
	}

	private static ModelData gscaData(int cases, int block, long seed) {
		WeightingModelReport model = SmallPlsModel.create(cases, block, seed);
		return gscaData(model, model.getPrimaryTable());
	}

	private static double correlation(double[] a, double[] b) {
		return new PearsonsCorrelation().correlation(a, b);
	}

	@Test
	void estimatesWeightsLoadingsPathsAndFit() {
		BasicAlgorithmResult result = new GscaBasicAlgorithm().estimate(gscaData(300, 3, 11), new ModelFileSettings());

		Matrix<String, Construct3> scores = result.getScores();
		for (int c = 0; c < scores.columns(); c++) {
			double[] score = scores.getColumn(c);
			double squares = 0;
			for (double v : score)
				squares += v * v;
			// Every score column must have a mean square of exactly 1, for example squares summing
			// to 300 over 300 cases.
			assertEquals(1, squares / score.length, 1e-9);
		}
		// A -> B is B's only path: its coefficient is the correlation of the two scores
		assertEquals(correlation(scores.getColumn(0), scores.getColumn(1)), result.getPathCoefficients().get(0, 1), 1e-9);
		// With three indicators per construct, indicator i belongs to construct i/3: indices 0 to
		// 2 go to 0, 3 to 5 to 1, and 6 to 8 to 2.
		for (int i = 0; i < 9; i++)
			assertTrue(result.getOuterLoadings().get(i, i / 3) > 0.5);
		assertTrue(result.getFit() > 0 && result.getFit() < 1);
		assertTrue(result.getAfit() < result.getFit());
		assertTrue(result.getFitm() > 0 && result.getFits() > 0);
		// More than one iteration shows the estimation went past its starting values.
		assertTrue(result.getIterations() > 1);
	}

	@Test
	void oneIndicatorPerConstructGivesTheIndicatorsAsScores() {
		ModelData data = gscaData(120, 1, 5);
		BasicAlgorithmResult result = new GscaBasicAlgorithm().estimate(data, new ModelFileSettings());

		Matrix<String, Construct2> table = data.getPrimaryTable();
		// With one indicator per construct, the scores are the indicators themselves, so the path
		// equals the correlation of raw columns 0 and 1.
		assertEquals(correlation(table.getColumn(0), table.getColumn(1)), result.getPathCoefficients().get(0, 1), 1e-9);
		for (int i = 0; i < 3; i++)
			assertEquals(1, result.getOuterLoadings().get(i, i), 1e-9);
		// every indicator is reproduced by its construct: the measurement model fits perfectly
		assertEquals(1, result.getFitm(), 1e-9);
	}

	@Test
	void alternatingLeastSquaresNeverIncreasesTheCriterion() {
		ModelData data = gscaData(150, 3, 3);
		GscaBasicAlgorithm.Estimation estimation = new GscaBasicAlgorithm.Estimation(
				data.getPrimaryTable().standardized(true, true, true, null), data.getInnerModel(), data.getOuterModel());
		// Initial weights must be set before the first updateParameters call, which returns the
		// starting criterion.
		estimation.initialWeights(null);
		double previous = estimation.updateParameters();
		for (int i = 0; i < 20; i++) {
			// Each round updates the weights first and then the parameters, and the criterion is
			// taken after the parameter step.
			estimation.updateWeights();
			double criterion = estimation.updateParameters();
			// The tolerance of 1e-9 allows only rounding noise, not a real rise.
			assertTrue(criterion <= previous + 1e-9, "criterion rose from " + previous + " to " + criterion);
			previous = criterion;
		}
	}

	@Test
	void reverselyCodedIndicatorsKeepPositiveScores() {
		WeightingModelReport model = SmallPlsModel.create(200, 3, 9);
		// scale(-1) flips the sign of every indicator, so every raw correlation between an
		// indicator and the original constructs changes sign.
		Matrix<String, Construct2> reversed = model.getPrimaryTable().scale(-1);
		BasicAlgorithmResult result = new GscaBasicAlgorithm().estimate(gscaData(model, reversed), new ModelFileSettings());

		LoadingMatrix<Construct2, Construct3> outer = model.getConstructIndicatorMap();
		for (int i = 0; i < outer.rows(); i++)
			assertTrue(result.getOuterWeights().get(i, i / 3) > 0);
		assertTrue(result.getPathCoefficients().get(0, 1) > 0);
	}
}
