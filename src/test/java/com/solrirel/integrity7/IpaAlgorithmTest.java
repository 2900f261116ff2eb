/*
 * Generates a seeded three-construct path model with two indicators per construct on a 1 to 7
 * scale, runs IpaAlgorithm with C as the target construct, and checks that an indicator's
 * performance is the mean of its values rescaled to 0 to 100 and that every construct performance
 * lies in that range.
 */
package com.solrirel.integrity7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.licensing9.Translation;
import com.solrirel.TestConstructs.Latent;

class IpaAlgorithmTest {

	/** The program loads its texts at start; the tables are headed by them: the constant names stand in. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	/**
	 * Being a record, two Indicator instances with the same caption are equal, which lets the test
	 * look up A1's row with a new instance.
	 */
	record Indicator(String caption) implements Construct2 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		public UUID getId() { return null; }
		public ScaleInformation getScaleInformation() { return new ScaleInformation(ScaleType.METRIC, 1.0, 7.0); }
		public boolean isMetric() { return true; }
		public String getCaption() { return caption; }
	}

	/** A -> B -> C and A -> C, two indicators each on a 1 to 7 scale. */
	private static WeightingModelReport model(int cases) {
		List<Construct3> constructs = List.of(new Latent("A"), new Latent("B"), new Latent("C"));
		List<Construct2> indicators = new ArrayList<>();
		for (Construct3 construct : constructs)
			for (int k = 1; k <= 2; k++)
				indicators.add(new Indicator(construct.getCaption() + k));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < cases; i++)
			rows.add("case " + i);
		Matrix<String, Construct2> data = new Matrix<>(rows, indicators);
		// The fixed seed makes the generated data the same on every run.
		Random random = new Random(6);
		for (int i = 0; i < cases; i++) {
			// Scores follow the path structure: B depends on A, and C on both A and B, each with
			// its own noise.
			double a = random.nextGaussian();
			double b = 0.5 * a + 0.8 * random.nextGaussian();
			double c = 0.3 * a + 0.4 * b + 0.7 * random.nextGaussian();
			double[] scores = { a, b, c };
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 2; k++)
					data.set(i, j * 2 + k, Math.max(1, Math.min(7, Math.round(4 + scores[j] + 0.5 * random.nextGaussian()))));
		}
		// Edges A -> B, A -> C and B -> C, the same structure the scores were generated from.
		AdjacencyMatrix<Construct3> paths = new AdjacencyMatrix<>(constructs);
		paths.addEdge(constructs.get(0), constructs.get(1));
		paths.addEdge(constructs.get(0), constructs.get(2));
		paths.addEdge(constructs.get(1), constructs.get(2));
		// Indicator j * 2 + k belongs to construct j, matching the column layout of the data
		// table.
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(indicators, constructs);
		for (int j = 0; j < 3; j++)
			for (int k = 0; k < 2; k++)
				outer.selectByMask(indicators.get(j * 2 + k), constructs.get(j));
		return new WeightingModelReport(data, null, null, cases, null, new HashMap<>(), new HashMap<>(), new HashMap<>(), null,
				null, paths, outer, List.of(), List.of(), List.of());
	}

	@Test
	void performancesAreTheMeansOnTheRescaledScale() {
		WeightingModelReport data = model(150);
		ModelFileSettings settings = new ModelFileSettings();
		settings.getIpaAlgorithmSettings().setConstruct("C");
		IpaModel result = new IpaAlgorithm().estimateAlgorithm(data, settings);

		// an indicator's performance: the mean of its values rescaled from 1..7 to 0..100
		Matrix<Construct2, String> indicators = result.getMvPerformances();
		int row = indicators.rowIndex(new Indicator("A1"));
		double expected = 0;
		// Column 0 is A1; each value is mapped by (value - 1) / 6 * 100, so 1 gives 0, 4 gives 50
		// and 7 gives 100, and the results are averaged over all cases.
		for (double value : data.getPrimaryTable().getColumn(0))
			expected += (value - 1) / 6 * 100 / data.getRowCount();
		assertEquals(expected, indicators.get(row, 0), 1e-9);
		Matrix<Construct3, String> constructs = result.getLvPerformances();
		for (int i = 0; i < constructs.rows(); i++)
			assertTrue(constructs.get(i, 0) >= 0 && constructs.get(i, 0) <= 100);
	}
}
