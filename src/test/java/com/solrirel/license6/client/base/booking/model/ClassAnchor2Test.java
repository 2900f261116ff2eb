/*
 * Builds a ClassAnchor2 from the model the class comment describes and checks which indicators it
 * treats as related points and what its three matrix builders return. parameters() creates a fresh
 * instance for each test. It adds the path G -> F, attaches x1 to x3 to F with selectByMask and c1
 * and c2 to G with markOutgoing, and leaves the other four adjacency matrices empty. The tests
 * then count free entries, reported as infinite groups, and read fixed entries of the loading,
 * path and variance matrices.
 */
package com.solrirel.license6.client.base.booking.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.booking.model.BetaMatrix;
import com.solrirel.booking.model.InfoProvider;
import com.solrirel.booking.model.SeriesSplitter;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.ParameterSettings;
import com.solrirel.TestConstructs.Indicator;
import com.solrirel.TestConstructs.Latent;

/**
 * The CB-SEM parameter matrices of a model with a reflective construct F (indicators x1, x2, x3)
 * formed by a construct G of two causal indicators (c1, c2): G -> F.
 */
class ClassAnchor2Test {

	private final Construct3 f = new Latent("F");
	private final Construct3 g = new Latent("G");
	/**
	 * The order matters: the tests reach x1..x3 at indices 0 to 2 and c1, c2 at indices 3 and 4.
	 */
	private final List<Construct2> indicators = List.of(new Indicator("x1"), new Indicator("x2"), new Indicator("x3"),
			new Indicator("c1"), new Indicator("c2"));

	private ClassAnchor2 parameters() {
		List<Construct3> constructs = List.of(f, g);
		AdjacencyMatrix<Construct3> paths = new AdjacencyMatrix<>(constructs);
		// The edge is stored as source then target: the path matrix later reads 1 at (G, F) and 0
		// at (F, G).
		paths.addEdge(g, f);
		LoadingMatrix<Construct2, Construct3> loadings = new LoadingMatrix<>(indicators, constructs);
		for (int i = 0; i < 3; i++) {
			// Attached with selectByMask, x1 to x3 end up as unrelated points with free loadings
			// on F.
			loadings.selectByMask(indicators.get(i), f);
		}
		// Attached with markOutgoing, c1 and c2 become the related points, and they appear as
		// nodes of the path matrix.
		loadings.markOutgoing(indicators.get(3), g);
		loadings.markOutgoing(indicators.get(4), g);
		// The four remaining adjacency matrices are empty, two over the constructs and two over
		// the indicators, so the model adds no further relations.
		return new ClassAnchor2(paths, loadings, new AdjacencyMatrix<>(constructs), new AdjacencyMatrix<>(indicators),
				new AdjacencyMatrix<>(constructs), new AdjacencyMatrix<>(indicators), new ParameterSettings());
	}

	@Test
	void causalIndicatorsAreRelatedPoints() {
		ClassAnchor2 parameters = parameters();

		assertEquals(Set.of(indicators.get(3), indicators.get(4)), parameters.getRelatedPoints());
		assertEquals(Set.of(indicators.get(0), indicators.get(1), indicators.get(2)), parameters.getUnrelatedPoints());
	}

	@Test
	void reflectiveIndicatorsLoadAndCausalIndicatorsLoadOnThemselves() {
		InfoProvider lambda = parameters().buildLoadingMatrices();

		// x1..x3 on F are free; c1 and c2 load on themselves with a fixed 1
		assertEquals(3, lambda.buildInfiniteGroups().size());
		assertEquals(2, lambda.buildFiniteGroups().size());
		assertEquals(1.0, lambda.getMatrix().valueAt(indicators.get(3), indicators.get(3)));
		// A free loading reads as an infinite value in the matrix, while the fixed self-loading of
		// c1 reads as 1.0.
		assertTrue(Double.isInfinite(lambda.getMatrix().valueAt(indicators.get(0), f)));
	}

	@Test
	void pathsRunBetweenConstructsAndFromCausalIndicatorsIntoTheirConstruct() {
		BetaMatrix beta = parameters().buildConstructMatrices();

		assertEquals(1.0, beta.getSource().valueAt(g, f));
		assertEquals(0.0, beta.getSource().valueAt(f, g));
		// c1 gets a path of 1 into G, so causal indicators act as sources in the path matrix.
		assertEquals(1.0, beta.getSource().valueAt(indicators.get(3), g));
		// the reflective indicators are no nodes of the paths
		assertEquals(List.of(f, g, indicators.get(3), indicators.get(4)), beta.getSource().getNodes());
		// Three free groups, as many as the nonzero path entries G -> F, c1 -> G and c2 -> G.
		assertEquals(3, beta.buildInfiniteGroups().size());
	}

	@Test
	void constructsAndCausalIndicatorsHaveVariances() {
		// All three flags are false.
		SeriesSplitter psi = parameters().buildCorrelationMatrices(false, false, false);

		// F, G, c1 and c2
		assertEquals(4, psi.buildInfiniteGroups().size());
	}
}
