/*
 * calculate turns one fold's training and test rows, plus a fitted estimate, into PLS predictions.
 * linearModel and indicatorAverageErrors produce the two benchmarks from the same split. Only the
 * split and the constructor's lists feed each call; the instance keeps no results between folds,
 * so the calls may come in any order. Every moment used for scaling comes from the training rows.
 * All result matrices share the test rows' keys, so the three methods' errors line up row for row.
 */
package com.solrirel.floatinglicense3;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.Weighting;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.math.core.ModelMatrices;

/**
 * The out-of-sample predictions of one fold of PLS predict. The PLS estimate of the training rows
 * predicts the test rows: the indicators are standardized (or only centered) with the training
 * means and standard deviations, the exogenous constructs' scores come from the outer weights, the
 * endogenous constructs are predicted through the total effects of the exogenous ones, and the
 * endogenous indicators from the predicted scores and the loadings. The linear model (LM) and
 * indicator average (IA) benchmarks predict the same indicators.
 */
public class PlsPredictionCalculator {

	/**
	 * When true, indicators are only centred: deviations are set to 1 and the unstandardized outer
	 * loadings are used, so predictions return to the data scale by adding the mean alone.
	 */
	private final boolean centered;
	private final List<Construct3> endogenousConstructs;
	private final List<Construct2> exogenousIndicators;
	private final List<Construct2> endogenousIndicators;

	/**
	 * @param context the weighting of the whole data; not used, as the folds' rows carry no case
	 *                weights of their own
	 */
	public PlsPredictionCalculator(boolean centered, List<Construct3> endogenousConstructs,
			List<Construct2> exogenousIndicators, List<Construct2> endogenousIndicators, Weighting context) {
		this.centered = centered;
		this.endogenousConstructs = endogenousConstructs;
		this.exogenousIndicators = exogenousIndicators;
		this.endogenousIndicators = endogenousIndicators;
	}

	/** The predictions of one fold: rows are the test rows. */
	public static final class Prediction {
		private final Matrix<String, Construct2> plsPredictions;
		private final Matrix<String, Construct2> plsErrors;
		private final Matrix<String, Construct3> plsConstructPredictions;
		private final Matrix<String, Construct3> plsConstructErrors;
		private final Matrix<String, Construct3> constructBaselines;

		Prediction(Matrix<String, Construct2> plsPredictions, Matrix<String, Construct2> plsErrors,
				Matrix<String, Construct3> plsConstructPredictions, Matrix<String, Construct3> plsConstructErrors,
				Matrix<String, Construct3> constructBaselines) {
			this.plsPredictions = plsPredictions;
			this.plsErrors = plsErrors;
			this.plsConstructPredictions = plsConstructPredictions;
			this.plsConstructErrors = plsConstructErrors;
			this.constructBaselines = constructBaselines;
		}

		/** The predicted endogenous indicators, on the scale of the data. */
		public Matrix<String, Construct2> getPlsPredictions() {
			return plsPredictions;
		}

		/** The endogenous indicators less their predictions. */
		public Matrix<String, Construct2> getPlsErrors() {
			return plsErrors;
		}

		/** The predicted scores of the endogenous constructs. */
		public Matrix<String, Construct3> getPlsConstructPredictions() {
			return plsConstructPredictions;
		}

		/** The scores of the endogenous constructs (training weights on the test rows) less their predictions. */
		public Matrix<String, Construct3> getPlsConstructErrors() {
			return plsConstructErrors;
		}

		/** The scores of the endogenous constructs less their training mean, the naive prediction's errors. */
		public Matrix<String, Construct3> getConstructBaselines() {
			return constructBaselines;
		}
	}

	public Prediction calculate(Matrix<String, Construct2> trainData, Matrix<String, Construct2> testData,
			LicenseServerSettings estimate) {
		Matrix<Construct2, Construct3> weights = estimate.getOuterWeights();
		// Loadings must match the scale of the scores. Raw loadings pair with centred scores, and
		// standardized loadings with standardized ones, before the result is multiplied back by
		// the deviation.
		Matrix<Construct2, Construct3> loadings = centered ? estimate.getOuterLoadings()
				: estimate.getStandardizedOuterLoadings();
		// Taken from the estimate when it has them; otherwise derived from the model and the path
		// coefficients.
		Matrix<Construct3, Construct3> totalEffects = estimate.getTotalEffects() != null ? estimate.getTotalEffects()
				: ModelMatrices.totalEffects(estimate.getModel(), estimate.getPathCoefficients());
		List<Construct3> constructs = weights.getColumnKeys();
		// Every weight column not listed as endogenous counts as exogenous, so exogenous
		// constructs follow the order of the weight columns.
		List<Construct3> exogenousConstructs = new ArrayList<>();
		for (Construct3 construct : constructs)
			if (!endogenousConstructs.contains(construct))
				exogenousConstructs.add(construct);

		List<Construct2> indicators = weights.getRowKeys();
		// Means and deviations come from the training rows only and are applied to both training
		// and test rows, so no test value shapes the scaling. A training column with no spread
		// gives deviation 0, and scores then divides by zero, producing infinite or NaN values.
		double[] means = new double[indicators.size()];
		double[] deviations = new double[indicators.size()];
		for (int j = 0; j < indicators.size(); j++) {
			double[] values = trainData.getColumn(indicators.get(j));
			means[j] = mean(values);
			deviations[j] = centered ? 1 : standardDeviation(values, means[j]);
		}
		// Training scores serve only to give each endogenous construct its training mean for the
		// baselines.
		Matrix<String, Construct3> trainScores = scores(trainData, weights, means, deviations);
		// Test scores use the training weights and moments; they are the actual values that the
		// construct predictions are judged against.
		Matrix<String, Construct3> testScores = scores(testData, weights, means, deviations);

		List<String> rows = testData.getRowKeys();
		Matrix<String, Construct3> constructPredictions = new Matrix<>(rows, endogenousConstructs);
		Matrix<String, Construct3> constructErrors = new Matrix<>(rows, endogenousConstructs);
		Matrix<String, Construct3> baselines = new Matrix<>(rows, endogenousConstructs);
		for (int c = 0; c < endogenousConstructs.size(); c++) {
			Construct3 target = endogenousConstructs.get(c);
			double trainMean = mean(trainScores.getColumn(target));
			for (int i = 0; i < rows.size(); i++) {
				// A construct's prediction sums the exogenous scores times their total effects.
				// Scores 1.0 and 0.5 with effects 0.3 and 0.4 give 0.3 + 0.2 = 0.5, and an actual
				// score of 0.8 leaves an error of 0.3.
				double predicted = 0;
				for (Construct3 source : exogenousConstructs)
					predicted += testScores.rowValue(i, source) * totalEffects.valueAt(source, target);
				double actual = testScores.rowValue(i, target);
				constructPredictions.set(i, c, predicted);
				constructErrors.set(i, c, actual - predicted);
				baselines.set(i, c, actual - trainMean);
			}
		}

		Matrix<String, Construct2> predictions = new Matrix<>(rows, endogenousIndicators);
		Matrix<String, Construct2> errors = new Matrix<>(rows, endogenousIndicators);
		for (int p = 0; p < endogenousIndicators.size(); p++) {
			Construct2 indicator = endogenousIndicators.get(p);
			// Each endogenous indicator must be a row of the weights. indexOf gives -1 otherwise,
			// which is not a valid position in means or deviations.
			int j = indicators.indexOf(indicator);
			double[] actual = testData.getColumn(indicator);
			for (int i = 0; i < rows.size(); i++) {
				double standardized = 0;
				for (int c = 0; c < endogenousConstructs.size(); c++)
					if (weights.get(j, weights.columnIndex(endogenousConstructs.get(c))) != 0)
						standardized += constructPredictions.get(i, c)
								* loadings.valueAt(indicator, endogenousConstructs.get(c));
				// Back to the data scale: a standardized prediction of 0.5 with deviation 2 and
				// mean 3 gives 4. In centred mode the deviation is 1, so the same prediction gives
				// 3.5.
				double predicted = standardized * deviations[j] + means[j];
				predictions.set(i, p, predicted);
				errors.set(i, p, actual[i] - predicted);
			}
		}
		return new Prediction(predictions, errors, constructPredictions, constructErrors, baselines);
	}

	/**
	 * The linear model benchmark: each endogenous indicator regressed (with an intercept) on all
	 * exogenous indicators in the training rows.
	 *
	 * @return the predictions of the test rows, their errors and the coefficients (rows: the
	 *         intercept, then the exogenous indicators)
	 */
	public List<Matrix<String, Construct2>> linearModel(Matrix<String, Construct2> trainData,
			Matrix<String, Construct2> testData) {
		// One column per exogenous indicator, plus a leading column of ones for the intercept;
		// three exogenous indicators give q = 4.
		int q = exogenousIndicators.size() + 1;
		double[][] x = new double[trainData.rows()][q];
		for (int i = 0; i < trainData.rows(); i++) {
			x[i][0] = 1;
			for (int a = 1; a < q; a++)
				x[i][a] = trainData.rowValue(i, exogenousIndicators.get(a - 1));
		}
		// One decomposition of the training design serves every endogenous indicator. commons-math
		// solves the overdetermined system in the least-squares sense and throws
		// SingularMatrixException when it finds the matrix singular; false passes the array
		// without copying it.
		QRDecomposition qr = new QRDecomposition(new Array2DRowRealMatrix(x, false));
		List<String> coefficientRows = new ArrayList<>();
		coefficientRows.add("intercept");
		for (Construct2 indicator : exogenousIndicators)
			coefficientRows.add(indicator.getCaption());
		Matrix<String, Construct2> coefficients = new Matrix<>(coefficientRows, endogenousIndicators);
		Matrix<String, Construct2> predictions = new Matrix<>(testData.getRowKeys(), endogenousIndicators);
		Matrix<String, Construct2> errors = new Matrix<>(testData.getRowKeys(), endogenousIndicators);
		for (int p = 0; p < endogenousIndicators.size(); p++) {
			Construct2 indicator = endogenousIndicators.get(p);
			// Each endogenous column of the training rows is solved against the same design; false
			// makes the vector wrap the array instead of copying it.
			RealVector beta = qr.getSolver().solve(new ArrayRealVector(trainData.getColumn(indicator), false));
			for (int a = 0; a < q; a++)
				coefficients.set(a, p, beta.getEntry(a));
			double[] actual = testData.getColumn(indicator);
			for (int i = 0; i < testData.rows(); i++) {
				// Unlike the PLS prediction, this benchmark works on the raw indicator values,
				// with no centring or scaling.
				double predicted = beta.getEntry(0);
				for (int a = 1; a < q; a++)
					predicted += beta.getEntry(a) * testData.rowValue(i, exogenousIndicators.get(a - 1));
				predictions.set(i, p, predicted);
				errors.set(i, p, actual[i] - predicted);
			}
		}
		return List.of(predictions, errors, coefficients);
	}

	/** The indicator average benchmark: the errors of predicting each test value by the training mean. */
	public Matrix<String, Construct2> indicatorAverageErrors(Matrix<String, Construct2> trainData,
			Matrix<String, Construct2> testData) {
		Matrix<String, Construct2> errors = new Matrix<>(testData.getRowKeys(), endogenousIndicators);
		for (int p = 0; p < endogenousIndicators.size(); p++) {
			// Only the training mean is used, so every test row of an indicator gets the same
			// prediction.
			double mean = mean(trainData.getColumn(endogenousIndicators.get(p)));
			double[] actual = testData.getColumn(endogenousIndicators.get(p));
			for (int i = 0; i < actual.length; i++)
				errors.set(i, p, actual[i] - mean);
		}
		return errors;
	}

	/** Construct scores: the indicators standardized (or centered) with the given moments, times the weights. */
	private Matrix<String, Construct3> scores(Matrix<String, Construct2> data, Matrix<Construct2, Construct3> weights,
			double[] means, double[] deviations) {
		List<Construct2> indicators = weights.getRowKeys();
		Matrix<String, Construct3> scores = new Matrix<>(data.getRowKeys(), weights.getColumnKeys());
		// Each indicator adds its scaled value times its weight to every construct for which its
		// weight is non-zero; with value 5, mean 3, deviation 2 and weight 0.6, it adds 0.6.
		for (int j = 0; j < indicators.size(); j++) {
			double[] values = data.getColumn(indicators.get(j));
			for (int c = 0; c < weights.columns(); c++) {
				double weight = weights.get(j, c);
				// Skipping zero weights also keeps an unused zero-deviation indicator from adding
				// NaN, since 0 / 0 * 0 is NaN.
				if (weight == 0)
					continue;
				for (int i = 0; i < values.length; i++)
					scores.set(i, c, scores.get(i, c) + (values[i] - means[j]) / deviations[j] * weight);
			}
		}
		return scores;
	}

	private static double mean(double[] values) {
		double sum = 0;
		for (double value : values)
			sum += value;
		// An empty array gives 0 / 0, which is NaN.
		return sum / values.length;
	}

	private static double standardDeviation(double[] values, double mean) {
		double sum = 0;
		for (double value : values)
			sum += (value - mean) * (value - mean);
		// Divides by n - 1, the sample form; a single training row gives 0 / 0 and thus NaN.
		return Math.sqrt(sum / (values.length - 1));
	}
}
