/*
 * Builds CB-SEM inputs and checks that the ML fit value and the gradient from
 * Calculation.computeOmegaResult agree, and that the optimizer finds known parameters.
 * oneFactorModel derives its sample covariance from LOADINGS, FACTOR_VARIANCE and ERRORS, plus an
 * optional off-diagonal noise that keeps the model from fitting exactly. Each gradient test moves
 * one coordinate of a parameter vector up and down by h and compares the central difference of the
 * fit value with twice the reported gradient entry. The parameter vector's length must match
 * input.getFreeParameters(), which ValueAggregator.flattenNodes derives from the finished input.
 * The last test leaves the noise at zero, so a fit value of 0 and the generating parameters must
 * come back.
 */
package com.solrirel.cbsem.engine.estimation.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.algorithm.sem.cbsem.basic.optimizer.Lbfgs.OptimizerKind;
import com.solrirel.booking.model.ApplicationEntry;
import com.solrirel.booking.model.BetaMatrix;
import com.solrirel.booking.model.Canvas;
import com.solrirel.booking.model.InfoProvider;
import com.solrirel.booking.model.SeriesSplitter;
import com.solrirel.booking.model.ValueAggregator;
import com.solrirel.booking.model.ValueSplitter;
import com.solrirel.cbsem.algorithm.CalculationOutput;
import com.solrirel.cbsem.algorithm.EstimatorMethod;
import com.solrirel.cbsem.algorithm.OptimizationResult;
import com.solrirel.cbsem.algorithm.Optimizer;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.TestConstructs.Indicator;
import com.solrirel.TestConstructs.Latent;

/**
 * The CB-SEM fit function and its gradient on a one-factor model with three indicators: the first
 * loading fixed to 1, the other two loadings, the factor variance and the three error variances
 * free.
 */
class CalculationTest {

	/**
	 * The generating loadings; the first is 1.0 so that it matches the loading cell that
	 * oneFactorModel fixes to 1.0.
	 */
	private static final double[] LOADINGS = { 1.0, 0.8, 0.6 };
	private static final double FACTOR_VARIANCE = 1.2;
	private static final double[] ERRORS = { 0.5, 0.4, 0.3 };

	/** The model with a sample covariance that the model implies exactly, plus the given noise. */
	private static CalculationInput oneFactorModel(double noise) {
		List<Construct2> indicators = List.of(new Indicator("x1"), new Indicator("x2"), new Indicator("x3"));
		List<Model> nodes = List.of(new Latent("F"));

		Matrix<Construct2, Construct2> sample = new Matrix<>(indicators, indicators);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Model-implied covariance lambda_i * phi * lambda_j, with the error variance
				// added on the diagonal and the noise added off it; for example (1,2) gives 0.8 *
				// 1.2 * 0.6 + 0.05 = 0.626, and (0,0) gives 1 * 1.2 * 1 + 0.5 = 1.7.
				double value = LOADINGS[i] * FACTOR_VARIANCE * LOADINGS[j] + (i == j ? ERRORS[i] : noise);
				sample.set(i, j, value);
			}
		}

		// No edges are added, so the one-factor model has no structural path.
		AdjacencyMatrix<Model> paths = new AdjacencyMatrix<>(nodes);
		Matrix<Model, Model> pathValues = new Matrix<>(nodes, nodes);
		// Every value cell starts at positive infinity; the only finite value set in this method
		// is the loading cell that the class comment calls fixed.
		pathValues.fill(Double.POSITIVE_INFINITY);

		LoadingMatrix<Construct2, Model> loadings = new LoadingMatrix<>(indicators, nodes);
		Matrix<Construct2, Model> loadingValues = new Matrix<>(indicators, nodes);
		loadingValues.fill(Double.POSITIVE_INFINITY);
		for (Construct2 indicator : indicators) {
			// All three indicators load on the single factor, so the pattern has three loadings,
			// one of them given a value below.
			loadings.selectByMask(indicator, nodes.get(0));
		}
		loadingValues.set(0, 0, 1.0);

		AdjacencyMatrix<Model> factorCovariances = new AdjacencyMatrix<>(nodes);
		// The factor's self-edge puts its variance into psi.
		factorCovariances.addEdge(nodes.get(0), nodes.get(0));
		Matrix<Model, Model> factorValues = new Matrix<>(nodes, nodes);
		factorValues.fill(Double.POSITIVE_INFINITY);

		AdjacencyMatrix<Construct2> errorCovariances = new AdjacencyMatrix<>(indicators);
		for (Construct2 indicator : indicators) {
			// Only self-edges are added, so theta holds three error variances and no error
			// covariances.
			errorCovariances.addEdge(indicator, indicator);
		}
		Matrix<Construct2, Construct2> errorValues = new Matrix<>(indicators, indicators);
		errorValues.fill(Double.POSITIVE_INFINITY);

		CalculationInput input = new CalculationInput();
		input.setEstimatorMethod(EstimatorMethod.ML);
		input.setSampleSize(200);
		input.setSampleCovariance(sample);
		// The fit receives the inverse and log-determinant already computed; Math.log yields NaN
		// for a non-positive determinant, so the sample matrix needs a positive determinant.
		input.setSigmaEmpInv(sample.inverse());
		input.setSampleLogDeterminant(Math.log(sample.determinant()));
		input.setBeta(new BetaMatrix(paths, pathValues, Map.of()));
		input.setLambda(new InfoProvider(loadings, loadingValues, Map.of()));
		input.setPsi(new SeriesSplitter(factorCovariances, factorValues, Map.of()));
		input.setTheta(new ApplicationEntry(errorCovariances, errorValues, Map.of()));
		// Must come last because it reads the matrices set above: two loadings, one factor
		// variance and three error variances make six.
		input.setFreeParameters(ValueAggregator.flattenNodes(input));
		return input;
	}

	@Test
	void gradientIsHalfTheSlopeOfTheFitFunction() {
		CalculationInput input = oneFactorModel(0.05);
		assertEquals(6, input.getFreeParameters().size());
		// One start value per free parameter, in the order flattenNodes gives.
		double[] x = { 0.9, 0.7, 1.0, 0.6, 0.5, 0.4 };

		CalculationOutput output = Calculation.computeOmegaResult(input, true, x);

		// With a central difference the error shrinks with h squared, which stays well inside the
		// 1e-5 tolerance.
		double h = 1e-6;
		for (int i = 0; i < x.length; i++) {
			// Clones keep every other coordinate at its base value, so the difference measures the
			// slope along coordinate i alone.
			double[] up = x.clone();
			double[] down = x.clone();
			up[i] += h;
			down[i] -= h;
			double slope = (Calculation.computeOmegaResult(input, true, up).getValue()
					- Calculation.computeOmegaResult(input, true, down).getValue()) / (2 * h);
			// The reported gradient is half the slope of the value, so it is doubled before the
			// comparison.
			assertEquals(slope, 2 * output.getGradient()[i], 1e-5, "parameter " + i);
		}
	}

	@Test
	void gradientOfTheInterceptsIsHalfTheSlopeOfTheFitFunction() {
		CalculationInput input = oneFactorModel(0.05);
		List<Model> factor = input.getPsi().getSource().getNodes();
		List<Construct2> indicators = input.getSampleCovariance().getRowKeys();
		// A one-row matrix of indicator means, one column per indicator in the sample's order.
		Matrix<String, Construct2> means = new Matrix<>(List.of("mean"), indicators, new double[] { 3.0, 2.5, 4.0 });
		Matrix<Construct2, String> intercepts = new Matrix<>(indicators, List.of(""));
		intercepts.fill(Double.POSITIVE_INFINITY);
		// the factor mean is fixed to 0, the three intercepts are free
		Matrix<Model, String> factorMean = new Matrix<>(factor, List.of(""));
		input.setEstimateMeanStructure(true);
		input.setMeans(means);
		// One point per intercept row in column 0 marks the three intercepts as free.
		input.setNu(new Canvas(List.of(new MatrixPoint(0, 0), new MatrixPoint(1, 0), new MatrixPoint(2, 0)), intercepts, Map.of()));
		input.setAlpha(new ValueSplitter(List.of(new MatrixPoint(0, 0)), factorMean, Map.of()));
		// Recomputed because the list built by oneFactorModel predates the mean structure; the
		// three intercepts raise six to nine.
		input.setFreeParameters(ValueAggregator.flattenNodes(input));
		assertEquals(9, input.getFreeParameters().size());
		// The last three values are intercept start values near the means 3.0, 2.5 and 4.0.
		double[] x = { 0.9, 0.7, 1.0, 0.6, 0.5, 0.4, 2.8, 2.7, 3.9 };

		CalculationOutput output = Calculation.computeOmegaResult(input, true, x);

		double h = 1e-6;
		for (int i = 0; i < x.length; i++) {
			double[] up = x.clone();
			double[] down = x.clone();
			up[i] += h;
			down[i] -= h;
			double slope = (Calculation.computeOmegaResult(input, true, up).getValue()
					- Calculation.computeOmegaResult(input, true, down).getValue()) / (2 * h);
			assertEquals(slope, 2 * output.getGradient()[i], 1e-5, "parameter " + i);
		}
	}

	@Test
	void gradientOfAStructuralPathIsHalfTheSlopeOfTheFitFunction() {
		CalculationInput input = TwoFactorModel.create();
		// lambda a2, a3, b2, b3; beta F1 -> F2; psi F1, F2; theta of the six indicators
		assertEquals(13, input.getFreeParameters().size());
		// Thirteen start values, one per free parameter that TwoFactorModel.create yields.
		double[] x = { 0.8, 0.7, 0.9, 0.8, 0.4, 1.1, 0.9, 0.9, 0.9, 0.8, 1.0, 0.9, 0.8 };

		CalculationOutput output = Calculation.computeOmegaResult(input, true, x);

		double h = 1e-6;
		for (int i = 0; i < x.length; i++) {
			double[] up = x.clone();
			double[] down = x.clone();
			up[i] += h;
			down[i] -= h;
			double slope = (Calculation.computeOmegaResult(input, true, up).getValue()
					- Calculation.computeOmegaResult(input, true, down).getValue()) / (2 * h);
			assertEquals(slope, 2 * output.getGradient()[i], 1e-5, "parameter " + i);
		}
	}

	@Test
	void optimizerRecoversTheParametersOfAnExactlyFittingModel() {
		// Zero noise makes the sample covariance exactly the implied one, so the minimum fit is 0.
		CalculationInput input = oneFactorModel(0.0);
		double[] start = { 1, 1, 1, 1, 1, 1 };

		// At most 1000 iterations, with the same accuracy level passed for both tolerances.
		OptimizationResult result = new Optimizer(OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE)
				.optimize(input, start, 1000, AccuracyLevel.TEN_HIGH_MINUS_5, AccuracyLevel.TEN_HIGH_MINUS_5);

		assertTrue(result.isConverged());
		CalculationOutput fit = result.getResult();
		assertEquals(0, fit.getValue(), 1e-6);
		// Rows of lambda are the indicators and column 0 is the factor, so (1,0) and (2,0) are the
		// two loadings that were free.
		assertEquals(LOADINGS[1], fit.getLambda().get(1, 0), 1e-3);
		assertEquals(LOADINGS[2], fit.getLambda().get(2, 0), 1e-3);
		assertEquals(FACTOR_VARIANCE, fit.getPsi().get(0, 0), 1e-3);
		for (int i = 0; i < 3; i++) {
			// Theta's diagonal holds the error variances in indicator order.
			assertEquals(ERRORS[i], fit.getTheta().get(i, i), 1e-3);
		}
	}
}
