/*
 * Runs the bootstrapping algorithm on a small seeded two-construct model and checks the statistics
 * it returns against one another and against values recomputed from the bootstrap samples. model()
 * builds the data, paths and outer model, and settings() or the inline settings fix the sample
 * count, complexity and seed type. Each test reads matrices from the returned BootstrapStatistics:
 * standard deviation tables, per-sample values, t value and value tables for drawing on the model,
 * and fit or intercept tables that may be null.
 */
package com.solrirel.bootstrap.interval;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.core.SeedGenerator;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.Hierarchy;
import com.solrirel.TestConstructs.Indicator;

class BootstrappingAlgorithmTest {

	/**
	 * A metric, non-formative construct stub known by its caption alone; the other members return
	 * fixed values or null, and toString gives the caption.
	 */
	record Latent(String caption) implements Construct3 {
		public ScaleType getScaleType() { return ScaleType.METRIC; }
		public UUID getId() { return null; }
		public Double getReliability() { return null; }
		public AlgorithmMode getMeasurementModelWeightingMode() { return AlgorithmMode.AUTOMATIC; }
		public boolean isFormative() { return false; }
		public VerificationContext getIndicatorModel() { return null; }
		public Hierarchy getConstructType() { return null; }
		public Set<Group2> getIndicators() { return null; }
		public String getCaption() { return caption; }
		public String toString() { return caption; }
	}

	/** A -> B with two indicators each, 80 cases, and the fixed seed source of the settings. */
	private static WeightingModelReport model() {
		// The list order fixes the matrix indices: A is column 0 and B is column 1, and a1, a2,
		// b1, b2 are indicator rows 0 to 3.
		List<Construct3> constructs = List.of(new Latent("A"), new Latent("B"));
		List<Construct2> indicators = List.of(new Indicator("a1"), new Indicator("a2"), new Indicator("b1"), new Indicator("b2"));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < 80; i++)
			rows.add("case " + i);
		Matrix<String, Construct2> data = new Matrix<>(rows, indicators);
		// A fixed seed draws the same data on every call, so two calls to model() give equal
		// inputs and exact counts can be asserted.
		Random random = new Random(5);
		for (int i = 0; i < 80; i++) {
			double a = random.nextGaussian();
			// B depends on A with slope 0.4 plus noise of spread 0.9, which gives the single path
			// A -> B something to estimate.
			double b = 0.4 * a + 0.9 * random.nextGaussian();
			// Each indicator is its construct score plus its own noise, in the column order a1,
			// a2, b1, b2.
			data.set(i, 0, a + 0.5 * random.nextGaussian());
			data.set(i, 1, a + 0.6 * random.nextGaussian());
			data.set(i, 2, b + 0.5 * random.nextGaussian());
			data.set(i, 3, b + 0.7 * random.nextGaussian());
		}
		AdjacencyMatrix<Construct3> paths = new AdjacencyMatrix<>(constructs);
		paths.addEdge(constructs.get(0), constructs.get(1));
		LoadingMatrix<Construct2, Construct3> outer = new LoadingMatrix<>(indicators, constructs);
		for (int k = 0; k < 4; k++)
			outer.selectByMask(indicators.get(k), constructs.get(k / 2));
		// The case count of 80 matches the data rows, and the only seed generator given is the
		// fixed one, which every test selects with SeedType.FIXED.
		return new WeightingModelReport(data, null, null, 80, null, null, null,
				Map.of(SeedType.FIXED, new SeedGenerator(SeedType.FIXED)), null, null, paths, outer, List.of(), List.of(),
				List.of());
	}

	/**
	 * Only the parallel flag differs between two calls with equal complexity, so their results can
	 * be compared directly.
	 */
	private static BootstrapStatistics bootstrap(boolean parallel, BootstrappingMethod complexity) {
		ModelFileSettings settings = settings(complexity);
		settings.getBootstrappingAlgorithmSettings().setParallelProcessing(parallel);
		return new BootstrappingAlgorithm(false).run(model(), settings);
	}

	/**
	 * Uses 200 samples with a fixed seed, and the complexity decides which statistics are
	 * computed.
	 */
	private static ModelFileSettings settings(BootstrappingMethod complexity) {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(200);
		settings.getBootstrappingAlgorithmSettings().setBootstrappingComplexity(complexity);
		settings.getBootstrappingAlgorithmSettings().setSeedType(SeedType.FIXED);
		return settings;
	}

	@Test
	void aFixedSeedGivesTheSameStandardErrorsTwice() {
		// The same fixed seed is run serially and then in parallel, and equal standard deviations
		// show that the samples do not depend on threading.
		Matrix<?, ?> first = bootstrap(false, BootstrappingMethod.BASIC_BOOTSTRAPPING).getInnerWeightsStdDev();
		Matrix<?, ?> second = bootstrap(true, BootstrappingMethod.BASIC_BOOTSTRAPPING).getInnerWeightsStdDev();
		assertEquals(List.of("A -> B"), first.getRowKeys().stream().map(String::valueOf).toList());
		assertArrayEquals(first.getColumn(BootstrapTables.COL_STANDARD_DEVIATION),
				second.getColumn(BootstrapTables.COL_STANDARD_DEVIATION));
	}

	@Test
	void theStandardErrorIsTheSpreadOfThePathOverTheSamples() {
		BootstrapStatistics statistics = bootstrap(false, BootstrappingMethod.COMPLETE_BOOTSTRAPPING);
		BootstrapResult<?, ?> samples = statistics.getInnerWeightsSamples();
		// Cell (0, 1) holds the A -> B path, taken once from each of the 200 samples.
		double[] values = samples.getSampleValues(0, 1);
		double mean = Arrays.stream(values).average().getAsDouble();
		// Sample standard deviation with the n - 1 denominator, which is what the table is
		// expected to match.
		double sd = Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / (values.length - 1));
		Matrix<?, ?> table = statistics.getInnerWeightsStdDev();
		assertEquals(mean, table.get(0, BootstrapTables.COL_SAMPLE_MEAN), 1e-12);
		assertEquals(sd, table.get(0, BootstrapTables.COL_STANDARD_DEVIATION), 1e-12);
		// The t value is the absolute original estimate over the bootstrap standard deviation; for
		// example, 0.4 over 0.1 gives 4.
		assertEquals(Math.abs(table.get(0, BootstrapTables.COL_ORIGINAL_SAMPLE)) / sd, table.get(0, BootstrapTables.COL_T_STATISTIC), 1e-9);
		// no two samples are the same data, so the path varies from sample to sample
		assertEquals(200, Arrays.stream(values).distinct().count());
	}

	@Test
	void unstandardizedDataBootstrapTheInterceptsAndTheModelShowsTValues() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(100);
		settings.getBootstrappingAlgorithmSettings().setParallelProcessing(false);
		settings.getBootstrappingAlgorithmSettings().setSeedType(SeedType.FIXED);
		// Unstandardized data are what make the intercept tables appear; the last assertion shows
		// that standardized data leave them null.
		settings.getPlsAlgorithmSettings().setStandardizationOption(StandardizationMode.UNSTANDARDIZED);
		BootstrapStatistics statistics = new BootstrappingAlgorithm(false).run(model(), settings);
		// only the endogenous construct has an intercept
		Matrix<?, ?> intercepts = statistics.getInterceptsMean();
		assertEquals(List.of("B"), intercepts.getRowKeys().stream().map(String::valueOf).toList());
		// One row per bootstrap sample is expected, so setSamples(100) gives 100 rows.
		assertEquals(100, statistics.getInterceptsOriginal().rows());
		// the t value drawn on the path is the one of the statistics table
		Matrix<?, ?> table = statistics.getInnerWeightsStdDev();
		// Cell (0, 1) of the drawn t values is the A -> B path, so it must equal row 0 of the
		// statistics table.
		assertEquals(table.get(0, BootstrapTables.COL_T_STATISTIC), statistics.getInnerWeightsTValues().get(0, 1), 1e-12);
		// standardized data have no intercept tables
		assertNull(bootstrap(false, BootstrappingMethod.BASIC_BOOTSTRAPPING).getInterceptsMean());
	}

	/**
	 * The outer model drawn with its values and t values shows the weight where the indicator forms
	 * its construct (A) and the loading where it reflects it (B).
	 */
	@Test
	void theOuterModelShowsWeightsOfFormingAndLoadingsOfReflectingIndicators() {
		WeightingModelReport model = model();
		LoadingMatrix<Construct2, Construct3> outer = model.getConstructIndicatorMap();
		// Marks a1 and a2 as outgoing toward A, so A is formed by its indicators while b1 and b2
		// still reflect B.
		outer.markOutgoing(outer.getRowKey(0), outer.getColumnKey(0));
		outer.markOutgoing(outer.getRowKey(1), outer.getColumnKey(0));
		ModelFileSettings settings = new ModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(100);
		settings.getBootstrappingAlgorithmSettings().setParallelProcessing(false);
		settings.getBootstrappingAlgorithmSettings().setSeedType(SeedType.FIXED);
		BootstrapStatistics statistics = new BootstrappingAlgorithm(false).run(model, settings);
		Matrix<?, ?> shown = statistics.getOuterModelTValues();
		// rows a1 -> A, a2 -> A, b1 <- B, b2 <- B of the tables; cells (a1, A) and (b1, B) of the model
		assertEquals(statistics.getOuterWeightsStdDev().get(0, BootstrapTables.COL_T_STATISTIC), shown.get(0, 0), 1e-12);
		assertEquals(statistics.getOuterLoadingsStdDev().get(2, BootstrapTables.COL_T_STATISTIC), shown.get(2, 1), 1e-12);
		// The value matrix uses the same cell layout as the drawn t values and carries the
		// original estimates.
		Matrix<?, ?> values = statistics.getSettingsTable();
		assertEquals(statistics.getOuterWeightsStdDev().get(0, BootstrapTables.COL_ORIGINAL_SAMPLE), values.get(0, 0), 1e-12);
		assertEquals(statistics.getOuterLoadingsStdDev().get(2, BootstrapTables.COL_ORIGINAL_SAMPLE), values.get(2, 1), 1e-12);
	}

	/**
	 * Two identical indicators leave the saturated model fit without a square root of the inverse
	 * correlation matrix, so its passes do not run, and no fit statistic is built from their empty
	 * tables.
	 */
	@Test
	void withoutTheSaturatedModelFitNoFitStatisticIsShown() {
		WeightingModelReport model = model();
		Matrix<String, Construct2> data = model.getPrimaryTable();
		// Copies a1 into a2 so that the two columns are identical and their correlation matrix is
		// singular.
		for (int i = 0; i < data.rows(); i++)
			data.set(i, 1, data.get(i, 0));
		BootstrapStatistics statistics = new BootstrappingAlgorithm(false).run(model, settings(BootstrappingMethod.COMPLETE_BOOTSTRAPPING));
		assertNull(statistics.getSrmrStdDev());
		assertNull(statistics.getUlsOriginal());
		// Average variance extracted still has one row per construct, A and B, even though the fit
		// passes were skipped.
		assertEquals(2, statistics.getAverageVarianceExtractedStdDev().rows());
		// with distinct indicators the fit passes run and give the SRMR with its spread
		Matrix<?, ?> srmr = bootstrap(false, BootstrappingMethod.COMPLETE_BOOTSTRAPPING).getSrmrStdDev();
		assertEquals(1, srmr.rows());
		assertTrue(Arrays.stream(srmr.values()).noneMatch(Double::isNaN));
	}
}
