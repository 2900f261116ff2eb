/*
 * Builds a WeightingModelReport from seeded random data for the FIMIX tests: constructs A and B
 * with indicators A1 to A3 and B1 to B3, a single path from A to B, and each indicator loading on
 * its own construct. All draws come from one Random in a fixed order, so the same seed always
 * gives the same data. Only the data, case count, seed generators, path table and outer table are
 * filled in; the other report arguments are null or empty.
 */
package com.solrirel.account.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.core.SeedGenerator;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.TestConstructs.Indicator;
import com.solrirel.TestConstructs.Latent;

/**
 * A path model A -> B measured by three indicators each, on data of two segments: the first half
 * of the cases with a path of +0.8, the second half with -0.8 (or another given path).
 */
public final class TwoSegmentModel {

	private TwoSegmentModel() {
	}

	public static WeightingModelReport create(int cases, long seed) {
		return create(cases, seed, -0.8);
	}

	/** The same model with the given path in the second half of the cases. */
	public static WeightingModelReport create(int cases, long seed, double secondPath) {
		List<Construct3> constructs = List.of(new Latent("A"), new Latent("B"));
		List<Construct2> indicators = new ArrayList<>();
		for (Construct3 construct : constructs)
			for (int k = 1; k <= 3; k++)
				indicators.add(new Indicator(construct.getCaption() + k));
		List<String> rows = new ArrayList<>();
		// Row keys are the case numbers counted from 1.
		for (int i = 0; i < cases; i++)
			rows.add(String.valueOf(i + 1));
		Matrix<String, Construct2> data = new Matrix<>(rows, indicators);
		Random random = new Random(seed);
		// For each case, a is standard normal and b is the path times a plus 0.3 times noise. The
		// path is 0.8 for i < cases / 2 and secondPath otherwise, so with 200 cases, cases 0 to 99
		// use 0.8.
		for (int i = 0; i < cases; i++) {
			double a = random.nextGaussian();
			double b = (i < cases / 2 ? 0.8 : secondPath) * a + 0.3 * random.nextGaussian();
			double[] scores = { a, b };
			// Each indicator is 4 + 0.9 times its construct's score plus 0.2 times noise; column j
			// * 3 + k is indicator k of construct j, so column 4 is B2.
			for (int j = 0; j < 2; j++)
				for (int k = 0; k < 3; k++)
					data.set(i, j * 3 + k, 4 + 0.9 * scores[j] + 0.2 * random.nextGaussian());
		}
		AdjacencyMatrix<Construct3> paths = new AdjacencyMatrix<>(constructs);
		paths.addEdge(constructs.get(0), constructs.get(1));
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(indicators, constructs);
		// selectByMask marks each indicator under its own construct, using the same j * 3 + k
		// layout as the data.
		for (int j = 0; j < 2; j++)
			for (int k = 0; k < 3; k++)
				outer.selectByMask(indicators.get(j * 3 + k), constructs.get(j));
		Map<SeedType, SeedGenerator> seeds = new HashMap<>();
		// One SeedGenerator per SeedType, as the report expects a generator for each.
		for (SeedType type : SeedType.values())
			seeds.put(type, new SeedGenerator(type));
		return new WeightingModelReport(data, null, null, cases, null, new HashMap<>(), new HashMap<>(), seeds,
				null, List.of(), paths, outer, List.of(), List.of(), List.of());
	}
}
