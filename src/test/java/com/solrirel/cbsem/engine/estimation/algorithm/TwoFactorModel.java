/*
 * Builds a CalculationInput with two latent factors, F1 pointing to F2, each measured by three
 * indicators, for use in CalculationTest's structural-path gradient check. Beside the beta,
 * lambda, psi and theta specifications that the fit uses, it also sets the construct-level
 * structure and measurement graphs, empty error-correlation graphs and the sets of indicators with
 * and without incoming connections. The sample matrix is a fixed symmetric 6x6 table, so the model
 * fits it only approximately and the fit value stays above zero.
 */
package com.solrirel.cbsem.engine.estimation.algorithm;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.TestConstructs.Indicator;
import com.solrirel.TestConstructs.Latent;
import com.solrirel.booking.model.ApplicationEntry;
import com.solrirel.booking.model.BetaMatrix;
import com.solrirel.booking.model.InfoProvider;
import com.solrirel.booking.model.SeriesSplitter;
import com.solrirel.booking.model.ValueAggregator;
import com.solrirel.cbsem.algorithm.EstimatorMethod;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

/**
 * The CB-SEM input of two factors, F1 -> F2, with three indicators each (the first loading of each
 * fixed to 1), ML-fitted to a covariance matrix of {@value #CASES} cases that the model does not
 * imply exactly.
 */
public final class TwoFactorModel {

	/**
	 * Passed to the input as its sample size.
	 */
	public static final int CASES = 300;

	/**
	 * Only the static factory is meant to be used.
	 */
	private TwoFactorModel() {
	}

	/** @return A fresh input; its free parameters are the model's 13. */
	public static CalculationInput create() {
		Construct3 f1 = new Latent("F1");
		Construct3 f2 = new Latent("F2");
		List<Construct2> indicators = List.of(new Indicator("a1"), new Indicator("a2"), new Indicator("a3"),
				new Indicator("b1"), new Indicator("b2"), new Indicator("b3"));
		List<Construct3> constructs = List.of(f1, f2);
		List<Model> nodes = List.of(f1, f2);
		Matrix<Construct2, Construct2> sample = new Matrix<>(indicators, indicators);
		// Symmetric, with covariances inside each block of three larger than those across the
		// blocks.
		double[][] values = { { 2.0, 0.9, 0.8, 0.5, 0.4, 0.4 }, { 0.9, 1.8, 0.7, 0.4, 0.4, 0.3 },
				{ 0.8, 0.7, 1.6, 0.4, 0.3, 0.3 }, { 0.5, 0.4, 0.4, 2.2, 1.0, 0.9 },
				{ 0.4, 0.4, 0.3, 1.0, 1.9, 0.8 }, { 0.4, 0.3, 0.3, 0.9, 0.8, 1.7 } };
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				sample.set(i, j, values[i][j]);
			}
		}

		// The same F1 -> F2 edge is built twice: here over Construct3 for the structure graph, and
		// below over Model for beta.
		AdjacencyMatrix<Construct3> structure = new AdjacencyMatrix<>(constructs);
		structure.addEdge(f1, f2);
		LoadingMatrix<Construct2, Construct3> measurement = new LoadingMatrix<>(indicators, constructs);
		for (int i = 0; i < 6; i++) {
			// i / 3 assigns indicators 0 to 2 (a1 to a3) to F1 and 3 to 5 (b1 to b3) to F2.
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
		// Fixes the loading of a1 on F1 to 1.0.
		loadingValues.set(0, 0, 1.0);
		// Row 3, column 1 is b1 on F2, the second fixed loading.
		loadingValues.set(3, 1, 1.0);
		AdjacencyMatrix<Model> factorCovariances = new AdjacencyMatrix<>(nodes);
		factorCovariances.addEdge(f1, f1);
		// Only the two variances are added; F1 and F2 get no covariance edge, since the path links
		// them.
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
		// Graphs with no edges, so no construct or indicator error terms are correlated.
		input.setLvErrorTermCorrelations(new AdjacencyMatrix<>(constructs));
		input.setMvErrorTermCorrelations(new AdjacencyMatrix<>(indicators));
		// Every indicator loads on a factor, so all six have an incoming connection; the HashSet
		// is a mutable copy.
		input.setMvsWithIncomingConnection(new HashSet<>(indicators));
		input.setMvsWithoutIncomingConnection(Set.of());
		input.setBeta(new BetaMatrix(paths, pathValues, Map.of()));
		input.setLambda(new InfoProvider(loadings, loadingValues, Map.of()));
		input.setPsi(new SeriesSplitter(factorCovariances, factorValues, Map.of()));
		input.setTheta(new ApplicationEntry(errorCovariances, errorValues, Map.of()));
		// Four free loadings, one path, two factor variances and six error variances make the 13
		// parameters.
		input.setFreeParameters(ValueAggregator.flattenNodes(input));
		return input;
	}
}
