/*
 * Checks how second-stage data and paths are built from first-stage construct scores. A moderation
 * adds the product of two standardized scores, a quadratic effect adds the square of a path's
 * source, and a Gaussian copula adds the normal quantile of the ranks. Each test takes a
 * three-construct model, sets the score columns by hand through the scores helper, runs build and
 * reads the new term at position 3 of the paths, the outer model and the raw data. The expected
 * columns are computed here and compared after standardizing with the sample standard deviation.
 */
package com.solrirel.jarverify;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CopulaBuilder;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;

/**
 * The second-stage model of PLS: terms added after the first-stage constructs and indicators,
 * which keep their positions.
 */
class CopulaBuilderTest {

	/**
	 * The matrix has four cases with ids 1 to 4, and column j receives the j-th array given, in
	 * the order of the constructs passed.
	 */
	private static Matrix<String, Construct3> scores(List<Construct3> constructs, double[]... columns) {
		Matrix<String, Construct3> scores = new Matrix<>(List.of("1", "2", "3", "4"), constructs);
		for (int j = 0; j < columns.length; j++)
			scores.setColumn(j, columns[j]);
		return scores;
	}

	@Test
	void aModerationAddsTheProductOfTheStandardizedScoresWithAPathToTheTarget() {
		WeightingModelReport model = SmallPlsModel.create(4, 1, 3);
		List<Construct3> constructs = model.getConstructTable().getNodes();
		Construct3 a = constructs.get(0), b = constructs.get(1), c = constructs.get(2);
		double[] sa = { 1, 2, 3, 4 }, sb = { 2, 0, 1, 1 };
		Matrix<String, Construct3> scores = scores(constructs, sa, sb, new double[] { 0, 1, 0, 1 });
		CopulaBuilder builder = new CopulaBuilder(scores, model.getConstructTable(), model.getConstructIndicatorMap(),
				model.getPrimaryTable(), List.of(), List.of(), List.of(new Group2(b, c, List.of(a), null)), null, false, true);
		builder.build();

		AdjacencyMatrix<Construct3> paths = builder.getLoadings();
		// The four rows are the three constructs plus the one new term.
		assertEquals(4, paths.rows());
		Construct3 term = paths.getNodes().get(3);
		assertEquals("B x A", term.getCaption());
		assertTrue(paths.hasEdge(term, c));
		assertTrue(paths.hasEdge(a, b) && paths.hasEdge(a, c) && paths.hasEdge(b, c));
		LoadingMatrix<Construct2, Construct3> outer = builder.getStructure();
		assertEquals(4, outer.rows());
		assertEquals(1, outer.indicatorsOf(term).size());

		Matrix<String, Construct2> data = builder.getRawData();
		// The first-stage indicator column 0 passes through unchanged.
		assertArrayEquals(model.getPrimaryTable().getColumn(0), data.getColumn(0));
		// standardized with the sample standard deviation
		double[] za = { -1.5 / Math.sqrt(5.0 / 3), -0.5 / Math.sqrt(5.0 / 3), 0.5 / Math.sqrt(5.0 / 3), 1.5 / Math.sqrt(5.0 / 3) };
		double[] zb = { 1 / Math.sqrt(2.0 / 3), -1 / Math.sqrt(2.0 / 3), 0, 0 };
		double[] product = new double[4];
		for (int i = 0; i < 4; i++)
			product[i] = za[i] * zb[i];
		// the term standardized again, as the constructs' scores are
		assertArrayEquals(standardized(product), data.getColumn(3), 1e-12);
	}

	/** Centred and divided by the sample standard deviation. */
	private static double[] standardized(double[] values) {
		// An empty array makes orElseThrow throw. A single value gives 0 / 0 in the sample
		// deviation, so every result is NaN.
		double mean = java.util.Arrays.stream(values).average().orElseThrow(), ss = 0;
		for (double v : values)
			ss += (v - mean) * (v - mean);
		// The divisor is n - 1, matching the sample standard deviation the builder is expected to
		// use.
		double sd = Math.sqrt(ss / (values.length - 1));
		return java.util.Arrays.stream(values).map(v -> (v - mean) / sd).toArray();
	}

	@Test
	void aQuadraticEffectSquaresThePathsSourceAndAimsAtItsTarget() {
		WeightingModelReport model = SmallPlsModel.create(4, 1, 3);
		List<Construct3> constructs = model.getConstructTable().getNodes();
		Construct3 a = constructs.get(0), b = constructs.get(1);
		Matrix<String, Construct3> scores = scores(constructs, new double[] { 1, 2, 3, 4 }, new double[] { 2, 0, 1, 1 },
				new double[] { 0, 1, 0, 1 });
		ModelNode node = new ModelNode(UUID.randomUUID(), ModelElementType.QUADRATIC_EFFECT);
		node.setCaption("QE (A)");
		// as the model graph reads a QE on A -> B: the paths' source, then their targets
		Hierarchy effect = new Hierarchy(a, List.of(b), node);
		CopulaBuilder builder = new CopulaBuilder(scores, model.getConstructTable(), model.getConstructIndicatorMap(),
				model.getPrimaryTable(), List.of(), List.of(effect), List.of(), null, false, true);
		builder.build();

		AdjacencyMatrix<Construct3> paths = builder.getLoadings();
		Construct3 term = paths.getNodes().get(3);
		assertTrue(paths.hasEdge(term, b));
		// The square points only at the path's target, not back at its source A.
		assertFalse(paths.hasEdge(term, a));
		// Standardized A is ±1.5 / sqrt(5 / 3) and ±0.5 / sqrt(5 / 3), and squared these give 2.25
		// · 3 / 5 and 0.25 · 3 / 5.
		double[] squares = { 2.25 * 3 / 5, 0.25 * 3 / 5, 0.25 * 3 / 5, 2.25 * 3 / 5 };
		assertArrayEquals(standardized(squares), builder.getRawData().getColumn(3), 1e-12);

		// with results that are not standardized: the square of the scores as they are
		builder = new CopulaBuilder(scores, model.getConstructTable(), model.getConstructIndicatorMap(), model.getPrimaryTable(),
				List.of(), List.of(effect), List.of(), null, false, false);
		builder.build();
		assertArrayEquals(new double[] { 1, 4, 9, 16 }, builder.getRawData().getColumn(3), 1e-12);
	}

	@Test
	void theCopulaIsTheNormalQuantileOfTheMeanRankOverNPlusOne() {
		WeightingModelReport model = SmallPlsModel.create(4, 1, 3);
		List<Construct3> constructs = model.getConstructTable().getNodes();
		Construct3 a = constructs.get(0), b = constructs.get(1);
		// The scores of A, 5, 1, 1, 3, contain a tie. The two 1s share the mean rank 1.5, 3 has
		// rank 3 and 5 has rank 4.
		Matrix<String, Construct3> scores = scores(constructs, new double[] { 5, 1, 1, 3 }, new double[] { 1, 2, 3, 4 },
				new double[] { 4, 3, 2, 1 });
		ModelNode node = new ModelNode(UUID.randomUUID(), ModelElementType.GAUSSIAN_COPULA);
		node.setCaption("GC");
		VerificationContext copula = new VerificationContext(a, b, null, null, node);
		CopulaBuilder builder = new CopulaBuilder(scores, model.getConstructTable(), model.getConstructIndicatorMap(),
				model.getPrimaryTable(), List.of(copula), List.of(), List.of(), null, false, true);
		builder.build();

		NormalDistribution normal = new NormalDistribution();
		// Each mean rank is divided by n + 1 = 5: 5 gives 4 / 5, each tied 1 gives 1.5 / 5 and 3
		// gives 3 / 5.
		double[] expected = { normal.inverseCumulativeProbability(4 / 5.0), normal.inverseCumulativeProbability(1.5 / 5),
				normal.inverseCumulativeProbability(1.5 / 5), normal.inverseCumulativeProbability(3 / 5.0) };
		assertArrayEquals(standardized(expected), builder.getRawData().getColumn(3), 1e-12);
		// The copula term gets a path to b, the second construct given to it.
		assertTrue(builder.getLoadings().hasEdge(builder.getLoadings().getNodes().get(3), b));
	}
}
