/*
 * Builds a simulated three-construct PLS model as a WeightingModelReport for the algorithm tests.
 * Construct scores are drawn from a Random seeded by the caller, so the same seed always gives the
 * same data, and each construct's score then generates its block of indicators. The structural
 * paths go into an adjacency matrix, each indicator is linked to its own construct in the loading
 * matrix, and the data is split by row ranges into the two case groups before everything is passed
 * to the report constructor.
 */
package com.solrirel.jarverify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.core.SeedGenerator;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.TestConstructs.Latent;

/**
 * A small PLS model made for the algorithm tests: constructs A -> B -> C and A -> C, measured in
 * mode A by {@code block} indicators each, on simulated data with two case groups (the first and
 * the second half of the cases).
 */
public final class SmallPlsModel {

	/**
	 * The ids are random on every class load, so tests must refer to these constants rather than
	 * to a stored id.
	 */
	public static final CaseGroup FIRST = new CaseGroup(UUID.randomUUID(), "first", 0);
	public static final CaseGroup SECOND = new CaseGroup(UUID.randomUUID(), "second", 0);

	/**
	 * A metric indicator without an id; as a record it equals any other indicator with the same
	 * caption, and toString returns the caption so tables show it as the header.
	 */
	record Indicator(String caption) implements Construct2 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		public UUID getId() { return null; }
		public ScaleInformation getScaleInformation() { return new ScaleInformation(ScaleType.METRIC, null, null); }
		public boolean isMetric() { return true; }
		public String getCaption() { return caption; }
		public String toString() { return caption; }
	}

	private SmallPlsModel() {
	}

	public static WeightingModelReport create(int cases, int block, long seed) {
		List<Construct3> constructs = List.of(new Latent("A"), new Latent("B"), new Latent("C"));
		List<Construct2> indicators = new ArrayList<>();
		// Indicators are laid out construct by construct, so indicator k (from 0) of construct j
		// sits at column j * block + k; with block 3, indicator B2 is column 4.
		for (Construct3 construct : constructs)
			for (int k = 1; k <= block; k++)
				indicators.add(new Indicator(construct.getCaption() + k));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < cases; i++)
			rows.add(String.valueOf(i)); // cases are named by their index, as the data reader does
		Matrix<String, Construct2> data = new Matrix<>(rows, indicators);
		Random random = new Random(seed);
		for (int i = 0; i < cases; i++) {
			// Scores follow the path model: B is 0.5 A plus noise and C is 0.3 A + 0.4 B plus
			// noise, each noise a standard normal draw scaled as shown.
			double a = random.nextGaussian();
			double b = 0.5 * a + 0.8 * random.nextGaussian();
			double c = 0.3 * a + 0.4 * b + 0.7 * random.nextGaussian();
			double[] scores = { a, b, c };
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < block; k++)
					data.set(i, j * block + k, 10 + (0.6 + 0.1 * k) * scores[j] + 0.6 * random.nextGaussian());
		}
		AdjacencyMatrix<Construct3> paths = new AdjacencyMatrix<>(constructs);
		// The three edges A -> B, A -> C and B -> C match the way the scores were drawn above.
		paths.addEdge(constructs.get(0), constructs.get(1));
		paths.addEdge(constructs.get(0), constructs.get(2));
		paths.addEdge(constructs.get(1), constructs.get(2));
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(indicators, constructs);
		for (int j = 0; j < 3; j++)
			for (int k = 0; k < block; k++)
				outer.selectByMask(indicators.get(j * block + k), constructs.get(j));
		// Integer division puts the extra case of an odd count into the second group: 151 cases
		// give 75 and 76 rows.
		int[] firstRows = java.util.stream.IntStream.range(0, cases / 2).toArray();
		int[] secondRows = java.util.stream.IntStream.range(cases / 2, cases).toArray();
		Map<CaseGroup, Matrix<String, Construct2>> groups = new HashMap<>();
		groups.put(FIRST, data.selectRows(firstRows));
		groups.put(SECOND, data.selectRows(secondRows));
		// No group has string data, but an empty map is passed rather than null.
		Map<CaseGroup, Matrix<String, String>> noStrings = new HashMap<>();
		// as the model factory does: one seed source a seed type
		Map<SeedType, SeedGenerator> seeds = new HashMap<>();
		// One SeedGenerator for every SeedType value, so any seed type the algorithm asks for has
		// a source.
		for (SeedType type : SeedType.values())
			seeds.put(type, new SeedGenerator(type));
		// The case count is passed as cases; the other arguments not built above are null or empty
		// lists.
		return new WeightingModelReport(data, null, null, cases, null, groups, noStrings, seeds, null, List.of(), paths,
				outer, List.of(), List.of(), List.of());
	}
}
