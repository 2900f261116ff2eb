package com.solrirel.model.core.core.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.algorithm.sem.cbsem.basic.optimizer.Lbfgs.OptimizerKind;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.booking.model.ApplicationEntry;
import com.solrirel.booking.model.BetaMatrix;
import com.solrirel.booking.model.InfoProvider;
import com.solrirel.booking.model.SeriesSplitter;
import com.solrirel.booking.model.ValueAggregator;
import com.solrirel.cbsem.algorithm.CalculationOutput;
import com.solrirel.cbsem.algorithm.EstimatorMethod;
import com.solrirel.cbsem.algorithm.OptimizationResult;
import com.solrirel.cbsem.algorithm.Optimizer;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.cbsem.engine.estimation.algorithm.Calculation;
import com.solrirel.license.client.Model;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;
import com.solrirel.licensing9.Translation;

/**
 * Fit statistics and parameter tables of a CB-SEM estimate: two factors, F1 -> F2, three
 * indicators each, fitted to a covariance matrix the model does not imply exactly.
 */
class FitIndicesTest {

	record Indicator(String caption) implements Construct2 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		public UUID getId() { return null; }
		public ScaleInformation getScaleInformation() { return null; }
		public boolean isMetric() { return true; }
		public String getCaption() { return caption; }
	}

	record Factor(String caption) implements Construct3 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		public UUID getId() { return null; }
		public Double getReliability() { return null; }
		public AlgorithmMode getMeasurementModelWeightingMode() { return AlgorithmMode.MODE_A; }
		public boolean isFormative() { return false; }
		public VerificationContext getIndicatorModel() { return null; }
		public Hierarchy getConstructType() { return null; }
		public Set<Group2> getIndicators() { return null; }
		public String getCaption() { return caption; }
	}

	private static final int CASES = 300;

	/** The tables are headed by translated texts: the constant names stand in for them. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	private final Construct3 f1 = new Factor("F1");
	private final Construct3 f2 = new Factor("F2");
	private final List<Construct2> indicators = List.of(new Indicator("a1"), new Indicator("a2"), new Indicator("a3"),
			new Indicator("b1"), new Indicator("b2"), new Indicator("b3"));

	private CalculationInput input() {
		List<Construct3> constructs = List.of(f1, f2);
		List<Model> nodes = List.of(f1, f2);
		Matrix<Construct2, Construct2> sample = new Matrix<>(indicators, indicators);
		double[][] values = { { 2.0, 0.9, 0.8, 0.5, 0.4, 0.4 }, { 0.9, 1.8, 0.7, 0.4, 0.4, 0.3 },
				{ 0.8, 0.7, 1.6, 0.4, 0.3, 0.3 }, { 0.5, 0.4, 0.4, 2.2, 1.0, 0.9 },
				{ 0.4, 0.4, 0.3, 1.0, 1.9, 0.8 }, { 0.4, 0.3, 0.3, 0.9, 0.8, 1.7 } };
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				sample.set(i, j, values[i][j]);
			}
		}

		AdjacencyMatrix<Construct3> structure = new AdjacencyMatrix<>(constructs);
		structure.addEdge(f1, f2);
		LoadingMatrix<Construct2, Construct3> measurement = new LoadingMatrix<>(indicators, constructs);
		for (int i = 0; i < 6; i++) {
			measurement.selectByMask(indicators.get(i), constructs.get(i / 3));
		}

		AdjacencyMatrix<Model> paths = new AdjacencyMatrix<>(nodes);
		paths.addEdge(f1, f2);
		Matrix<Model, Model> pathValues = new Matrix<>(nodes, nodes);
		pathValues.fill(Double.POSITIVE_INFINITY);
		LoadingMatrix<Construct2, Model> loadings = new LoadingMatrix<>(indicators, nodes);
		Matrix<Construct2, Model> loadingValues = new Matrix<>(indicators, nodes);
		loadingValues.fill(Double.POSITIVE_INFINITY);
		for (int i = 0; i < 6; i++) {
			loadings.selectByMask(indicators.get(i), nodes.get(i / 3));
		}
		loadingValues.set(0, 0, 1.0);
		loadingValues.set(3, 1, 1.0);
		AdjacencyMatrix<Model> factorCovariances = new AdjacencyMatrix<>(nodes);
		factorCovariances.addEdge(f1, f1);
		factorCovariances.addEdge(f2, f2);
		Matrix<Model, Model> factorValues = new Matrix<>(nodes, nodes);
		factorValues.fill(Double.POSITIVE_INFINITY);
		AdjacencyMatrix<Construct2> errorCovariances = new AdjacencyMatrix<>(indicators);
		for (Construct2 indicator : indicators) {
			errorCovariances.addEdge(indicator, indicator);
		}
		Matrix<Construct2, Construct2> errorValues = new Matrix<>(indicators, indicators);
		errorValues.fill(Double.POSITIVE_INFINITY);

		CalculationInput input = new CalculationInput();
		input.setEstimatorMethod(EstimatorMethod.ML);
		input.setSampleSize(CASES);
		input.setSem(true);
		input.setSampleCovariance(sample);
		input.setSigmaEmpInv(sample.inverse());
		input.setSampleLogDeterminant(Math.log(sample.determinant()));
		input.setLvToLvModel(structure);
		input.setMvToLvModel(measurement);
		input.setLvErrorTermCorrelations(new AdjacencyMatrix<>(constructs));
		input.setMvErrorTermCorrelations(new AdjacencyMatrix<>(indicators));
		input.setMvsWithIncomingConnection(new HashSet<>(indicators));
		input.setMvsWithoutIncomingConnection(Set.of());
		input.setBeta(new BetaMatrix(paths, pathValues, Map.of()));
		input.setLambda(new InfoProvider(loadings, loadingValues, Map.of()));
		input.setPsi(new SeriesSplitter(factorCovariances, factorValues, Map.of()));
		input.setTheta(new ApplicationEntry(errorCovariances, errorValues, Map.of()));
		input.setFreeParameters(ValueAggregator.flattenNodes(input));
		return input;
	}

	private static CalculationOutput estimate(CalculationInput input) {
		double[] start = new double[input.getFreeParameters().size()];
		java.util.Arrays.fill(start, 0.5);
		OptimizationResult result = new Optimizer(OptimizerKind.LBFGS_LINESEARCH_BACKTRACKING_STRONG_WOLFE)
				.optimize(input, start, 1000, AccuracyLevel.TEN_HIGH_MINUS_7, AccuracyLevel.TEN_HIGH_MINUS_7);
		assertTrue(result.isConverged());
		return result.getResult();
	}

	@Test
	void chiSquareIsTheFitTimesTheCasesOnTheFreeMoments() {
		CalculationInput input = input();
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		Matrix<String, String> statistics = fit.fitStatistics(fit.normalize(fit.weightedSigma()));

		assertEquals(output.getValue() * CASES, statistics.get(0, 0), 1e-9);
		assertEquals(13, statistics.get(1, 0));
		assertEquals(CASES, statistics.get(2, 0));
		// 6 indicators give 21 variances and covariances
		assertEquals(21 - 13, statistics.get(3, 0));
		double p = statistics.get(4, 0);
		assertTrue(p > 0 && p < 1);
		assertTrue(statistics.get(6, 0) >= 0);
	}

	@Test
	void freeParametersHaveStandardErrorsAndPValues() {
		CalculationInput input = input();
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		Matrix<Link<Construct3, Construct3>, String> paths = fit.betaTable();

		assertEquals(1, paths.rows());
		double estimate = paths.get(0, 0);
		double error = paths.get(0, 1);
		assertTrue(estimate > 0);
		// the maximum likelihood standard error: sqrt(2 / N times the inverse Hessian of the fit)
		assertEquals(Math.sqrt(2.0 / CASES * inverseHessianOfTheFit(input, output.getParameters(), 4)), error, 1e-5);
		assertEquals(Math.abs(estimate / error), paths.get(0, 2), 1e-9);
		assertTrue(paths.get(0, 3) < 0.05);
	}

	/** The diagonal entry of the inverse Hessian of the fit function, by central differences. */
	private static double inverseHessianOfTheFit(CalculationInput input, double[] x, int parameter) {
		int n = x.length;
		double h = 1e-4;
		double[][] hessian = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				hessian[i][j] = (fit(input, x, i, h, j, h) - fit(input, x, i, h, j, -h) - fit(input, x, i, -h, j, h)
						+ fit(input, x, i, -h, j, -h)) / (4 * h * h);
			}
		}
		return new LUDecomposition(new Array2DRowRealMatrix(hessian)).getSolver().getInverse().getEntry(parameter, parameter);
	}

	private static double fit(CalculationInput input, double[] x, int i, double di, int j, double dj) {
		double[] moved = x.clone();
		moved[i] += di;
		moved[j] += dj;
		return Calculation.computeOmegaResult(input, true, moved).getValue();
	}

	@Test
	void onlyConstructsWithPredecessorsHaveAnRSquare() {
		CalculationInput input = input();
		CalculationOutput output = estimate(input);
		FitIndices fit = new FitIndices(input, output);

		Matrix<Construct3, String> rSquare = fit.rSquares(fit.structuralEffects(), output.computePsiTable());

		assertEquals(List.of(f2), rSquare.getRowKeys());
		assertTrue(rSquare.get(0, 0) > 0 && rSquare.get(0, 0) < 1);
	}
}
