/*
 * Bootstraps a PROCESS mediation model built from simulated data and compares the results with a
 * single estimate of the full data. mediation generates three indicators from a fixed seed and
 * ties one indicator to each construct. It then adds the paths X -> M, M -> Y and X -> Y. The same
 * data object goes to both BootstrappingProcess and LicenseStateHolderFactory with the same
 * settings, so the original-sample column can be matched to the full estimate exactly.
 */
package com.solrirel.algorithm.bootstrapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolder;
import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolderFactory;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.SeedGenerator;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.ReportBuilderTarget;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.licensing9.Translation;
import com.solrirel.TestConstructs.Indicator;
import com.solrirel.TestConstructs.Latent;

/**
 * PROCESS bootstrapping of a mediation X -> M -> Y: the statistics of each path start from the
 * estimate of the whole data, the p values are probabilities, and every sample gives a row.
 */
class BootstrappingProcessTest {

	/** The program loads its texts at start; the tables are headed by them: the constant names stand in. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	private static final Latent X = new Latent("X"), M = new Latent("M"), Y = new Latent("Y");
	private static final Indicator X1 = new Indicator("x1"), M1 = new Indicator("m1"), Y1 = new Indicator("y1");
	private static final int SAMPLES = 40;

	/**
	 * Seed 4 makes the data the same on every run. M depends on X with weight 0.6, and Y depends
	 * on X and M with 0.2 and 0.5, each plus standard normal noise, so all three paths are
	 * non-zero.
	 */
	private static ProcessAnalysisData mediation(int cases) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < cases; i++)
			rows.add("case " + i);
		Matrix<String, Construct2> data = new Matrix<>(rows, List.of(X1, M1, Y1));
		Random random = new Random(4);
		for (int i = 0; i < cases; i++) {
			double x = random.nextGaussian();
			double m = 0.6 * x + random.nextGaussian();
			data.set(i, 0, x);
			data.set(i, 1, m);
			data.set(i, 2, 0.2 * x + 0.5 * m + random.nextGaussian());
		}
		List<Construct3> variables = List.of(X, M, Y);
		AdjacencyMatrix<Construct3> inner = new AdjacencyMatrix<>(variables);
		inner.addEdge(X, M);
		inner.addEdge(M, Y);
		inner.addEdge(X, Y);
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(List.of(X1, M1, Y1), variables);
		outer.selectByMask(X1, X);
		outer.selectByMask(M1, M);
		outer.selectByMask(Y1, Y);
		// Only a FIXED seed generator is supplied. The ReportBuilderTarget matrices have no rows
		// or no columns, so the model holds only X, M and Y.
		return new ProcessAnalysisData(data, null, new HashMap<>(), new HashMap<>(),
				Map.of(SeedType.FIXED, new SeedGenerator(SeedType.FIXED)), null, List.of(), inner, null,
				new LoadingMatrix<ReportBuilderTarget, Construct3>(List.of(), variables),
				new LoadingMatrix<Construct2, ReportBuilderTarget>(List.of(X1, M1, Y1), List.of()), List.of(), List.of(), outer);
	}

	@Test
	void pathsAreBootstrappedFromTheirEstimate() {
		ProcessAnalysisData data = mediation(150);
		ModelFileSettings settings = new ModelFileSettings();
		settings.getProcessBootstrappingAlgorithmSettings().setSamples(SAMPLES);
		// Samples are drawn in one thread.
		settings.getProcessBootstrappingAlgorithmSettings().setParallelProcessing(false);

		BootstrapModel model = new BootstrappingProcess().bootstrap(data, settings);
		// The estimate of the whole data, built from the same data and settings, against which the
		// bootstrap's original-sample column is compared.
		LicenseStateHolder estimate = new LicenseStateHolderFactory().create(data, settings, ProgressReporter.noOp());

		Matrix statistics = model.getInnerDeviations();
		int xm = -1;
		// Rows are keyed by Link. The X -> M row is found by comparing both ends by identity with
		// the shared constants, and every row's p value is checked on the way.
		for (int r = 0; r < statistics.rows(); r++) {
			Link link = (Link) statistics.getRowKey(r);
			if (link.getLeft() == X && link.getRight() == M)
				xm = r;
			double p = statistics.get(r, BootstrapTables.COL_P_VALUE);
			assertTrue(p >= 0 && p <= 1, "p value " + p);
		}
		assertTrue(xm >= 0, "row X -> M");
		assertEquals(estimate.getPathCoefficients().valueAt(X, M), statistics.get(xm, BootstrapTables.COL_ORIGINAL_SAMPLE), 1e-9);
		// The inner path table holds one row per bootstrap sample, 40 here.
		assertEquals(SAMPLES, model.getInnerPaths().rows());
		// the intercepts of M and Y, each with its statistics
		assertEquals(2, model.getInterceptsFiltered().rows());
	}
}
