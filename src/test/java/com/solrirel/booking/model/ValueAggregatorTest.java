/*
 * Builds a CB-SEM CalculationInput for one construct with two indicators, where each matrix pairs
 * a pattern with a value matrix and a map of labelled cell groups. The test then checks how
 * ValueAggregator turns this input into a numbered list of free parameters and a list of fixed
 * ones. Last, it passes estimates back through distributeValues. That call uses the list returned
 * by flattenNodes, so the parameter order decides which estimate lands in which cell.
 */
package com.solrirel.booking.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.FreeParameter;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;
import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;

/**
 * Free and fixed CB-SEM parameters are numbered over lambda, beta, psi and theta in turn: a free
 * cell (infinite value) or a labelled group is one parameter, a finite cell a fixed one.
 */
class ValueAggregatorTest {

	/**
	 * An infinite value marks a cell as free; any finite value fixes the cell at that value.
	 */
	private static final double FREE = Double.POSITIVE_INFINITY;

	/**
	 * A minimal indicator that only carries a caption; every other member returns a constant null
	 * or true.
	 */
	record Item(String caption) implements Construct2 {
		public com.solrirel.api.settings.ScaleType getScaleType() { return null; }
		public java.util.UUID getId() { return null; }
		public com.solrirel.api.settings.ScaleInformation getScaleInformation() { return null; }
		public boolean isMetric() { return true; }
		public String getCaption() { return caption; }
	}

	@Test
	void parametersAreNumberedOverLambdaBetaPsiAndTheta() {
		Item x1 = new Item("x1"), x2 = new Item("x2");
		Item eta = new Item("eta");
		List<Construct2> indicators = List.of(x1, x2);
		List<Model> etas = List.of(eta);

		// x1 loads with a fixed 1 (scale), x2 freely
		LoadingMatrix<Construct2, Model> lambdaPattern = new LoadingMatrix<>(indicators, etas);
		lambdaPattern.set(0, 0, 1);
		lambdaPattern.set(1, 0, 1);
		// The values run row by row: index 0 is x1's cell (0, 0), fixed at 1, and index 1 is x2's
		// cell (1, 0), left free.
		Matrix<Construct2, Model> lambda = new Matrix<>(indicators, etas, new double[] { 1, FREE });
		AdjacencyMatrix<Model> betaPattern = new AdjacencyMatrix<>(etas);
		// With one construct there are no paths, so the beta pattern stays empty and beta adds no
		// parameter.
		Matrix<Model, Model> beta = new Matrix<>(etas, etas);
		AdjacencyMatrix<Model> psiPattern = new AdjacencyMatrix<>(etas);
		psiPattern.set(0, 0, 1);
		Matrix<Model, Model> psi = new Matrix<>(etas, etas, new double[] { FREE });
		// both error variances free, constrained equal by a label
		AdjacencyMatrix<Construct2> thetaPattern = new AdjacencyMatrix<>(indicators);
		thetaPattern.set(0, 0, 1);
		thetaPattern.set(1, 1, 1);
		// Only the two diagonal cells are in the theta pattern; the finite zeros off the diagonal
		// lie outside it.
		Matrix<Construct2, Construct2> theta = new Matrix<>(indicators, indicators, new double[] { FREE, 0, 0, FREE });

		CalculationInput input = new CalculationInput();
		input.setLambda(new InfoProvider(lambdaPattern, lambda, Map.of()));
		input.setBeta(new BetaMatrix(betaPattern, beta, Map.of()));
		input.setPsi(new SeriesSplitter(psiPattern, psi, Map.of()));
		// The label "e" joins the two error variances into one parameter that covers both cells.
		input.setTheta(new ApplicationEntry(thetaPattern, theta,
				Map.of("e", List.of(new MatrixPoint(0, 0), new MatrixPoint(1, 1)))));

		List<FreeParameter> free = ValueAggregator.flattenNodes(input);
		// Three parameters result: the lambda cell (1, 0), the psi cell (0, 0), and the theta
		// group with two points. The group's index is 2 because it comes third in the lambda,
		// beta, psi, theta order.
		assertEquals(3, free.size());
		assertEquals(MatrixType.LAMBDA, free.get(0).getType());
		assertEquals(List.of(new MatrixPoint(1, 0)), free.get(0).getPoints());
		assertEquals(MatrixType.PSI, free.get(1).getType());
		assertEquals(MatrixType.THETA, free.get(2).getType());
		assertEquals(2, free.get(2).getPoints().size());
		assertEquals(2, free.get(2).getIndex());

		// The only finite cell inside a pattern is lambda (0, 0), fixed at 1, so a single fixed
		// entry targets LAMBDA.
		assertEquals(1, ValueAggregator.flattenGroups(input).size());
		assertEquals(MatrixType.LAMBDA, ValueAggregator.flattenGroups(input).get(0).getTargetMatrix());

		// estimates go back to their cells, both sides of a symmetric matrix
		Matrix<Construct2, Model> l = new Matrix<>(indicators, etas);
		Matrix<Model, Model> b = new Matrix<>(etas, etas);
		Matrix<Model, Model> p = new Matrix<>(etas, etas);
		Matrix<Construct2, Construct2> t = new Matrix<>(indicators, indicators);
		// The estimates are taken by parameter index: 0.8 goes to lambda (1, 0), 2.0 to psi (0,
		// 0), and 0.3 to every point of the theta group.
		ValueAggregator.distributeValues(free, new double[] { 0.8, 2.0, 0.3 }, l, b, p, t, null, null);
		assertEquals(0.8, l.get(1, 0));
		assertEquals(2.0, p.get(0, 0));
		// Theta's values run row by row, so 0.3 appears in both diagonal cells and the
		// off-diagonal cells stay zero.
		assertArrayEquals(new double[] { 0.3, 0, 0, 0.3 }, t.values());
	}
}
