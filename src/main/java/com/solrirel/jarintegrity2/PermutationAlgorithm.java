/*
 * Works in two stages that share the fields groupA, groupB and groupResults. estimate validates
 * the groups and estimates each group and, for standard PLS, the pooled data. It then hands one
 * seeded task per permutation to runSamples, folds each returned Sample into per-estimate
 * BootstrapResults, and lets PermutationTest turn them into the Canvas tables. createReport reads
 * the fields estimate set, so it depends on estimate having run. The static helpers do the index
 * and matrix work, and estimateOf maps each ESTIMATES key to one ConstructResult matrix.
 */
package com.solrirel.jarintegrity2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.Variance;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.permutation.PermutationAlgorithmSettings;
import com.solrirel.catalog.item.Canvas;
import com.solrirel.catalog.item.PermutationGroupComparison;
import com.solrirel.catalog.item.PermutationTest;
import com.solrirel.common.ProgressReporter;
import com.solrirel.core.SeedGenerator;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.ModelFitAlgorithm;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.licensing9.Translation;

/**
 * Permutation multigroup analysis of two case groups: the cases of both groups are pooled and
 * dealt out again at random into groups of the original sizes; each permutation estimates the
 * model in both and records the differences. An original difference outside the permuted ones is
 * significant. With standard PLS the three steps of the measurement invariance of composites
 * (MICOM) are tested too.
 */
public class PermutationAlgorithm extends AbstractAlgorithm<WeightingModelReport, Canvas> {

	/**
	 * True selects ModelFitAlgorithm for every estimation and skips all three MICOM steps; false
	 * uses PlsAlgorithm and fills the MICOM results.
	 */
	private final boolean consistent;
	/**
	 * Original results of the two groups, filled by estimate and passed to the report in
	 * createReport.
	 */
	private Map<CaseGroup, ConstructResult> groupResults;
	/**
	 * Set from the settings by estimate; groups and createReport read them, so they hold the
	 * groups of the last run.
	 */
	private CaseGroup groupA;
	private CaseGroup groupB;

	public PermutationAlgorithm(boolean consistent) {
		super(consistent ? AlgorithmType.PERMUTATIONC : AlgorithmType.PERMUTATION);
		this.consistent = consistent;
	}

	/**
	 * Overridden to run the checks of the IntegrityChecker singleton; nothing held by this class
	 * is freed here.
	 */
	@Override
	protected void releaseResources() {
		IntegrityChecker.getInstance().runChecks();
	}

	/** The differences of one permutation (group A minus group B). */
	private static final class Sample {
		/**
		 * One entry per ESTIMATES name, holding that permutation's group A matrix minus its group
		 * B matrix.
		 */
		final Map<String, Matrix<?, ?>> differences = new HashMap<>();
		/**
		 * This and the next two arrays stay null in consistent mode; otherwise each has one value
		 * per construct, in the column order of the construct indicator map.
		 */
		double[] compositeCorrelations;
		double[] meanDifferences;
		double[] logVarianceRatios;
	}

	/**
	 * The keys shared by estimateOf, Sample.differences and the results map; a new key needs a
	 * matching case in estimateOf, or it falls through to the default.
	 */
	private static final String[] ESTIMATES = { "paths", "loadings", "weights", "total", "indirect", "fsquare", "r2", "r2adj", "ave",
			"rhoc", "rhoa", "alpha", "specific" };

	/**
	 * Every name not matched by a case, "specific" included, returns the specific indirect
	 * effects.
	 */
	private static Matrix<?, ?> estimateOf(ConstructResult result, String name) {
		switch (name) {
		case "paths":
			return result.getPathCoefficients();
		case "loadings":
			return result.getStandardizedOuterLoadings();
		case "weights":
			return result.getOuterWeights();
		case "total":
			return result.getTotalEffects();
		case "indirect":
			return result.getIndirectEffects();
		case "fsquare":
			return result.getFSquare();
		case "r2":
			return result.getRSquare();
		case "r2adj":
			return result.getRSquareAdjusted();
		case "ave":
			return result.getAverageVariance();
		case "rhoc":
			return result.getCompositeReliabilityRhoC();
		case "rhoa":
			return result.getCompositeReliabilityRhoA();
		case "alpha":
			return result.getCronbachsAlpha();
		default:
			return result.getSpecificIndirectEffects();
		}
	}

	/**
	 * Validates the groups, estimates the originals, runs the permutations and assembles the
	 * tables; returns null when shouldContinue is false after the permutations.
	 */
	@Override
	protected Canvas estimate(WeightingModelReport data, ModelFileSettings fileSettings) {
		PermutationAlgorithmSettings settings = fileSettings.getPermutationAlgorithmSettings();
		groupA = settings.getGroupA();
		groupB = settings.getGroupB();
		if (groupA == null)
			throw new IllegalArgumentException(Translation.PermutationAlgorithm_group_a_must_not_be_null.translation());
		if (groupB == null)
			throw new IllegalArgumentException(Translation.PermutationAlgorithm_group_b_must_not_be_null.translation());
		if (groupA.equals(groupB))
			throw new IllegalArgumentException(Translation.PermutationAlgorithm_groups_must_be_different.translation());
		// Group A's rows come first in the pooled table, so pooled rows 0..sizeA-1 are A's cases
		// and the rest are B's.
		Matrix<String, Construct2> tableA = data.getTablesByType().get(groupA);
		Matrix<String, Construct2> tableB = data.getTablesByType().get(groupB);
		Matrix<String, Construct2> pooled = tableA.appendRows(tableB);
		// the groups' weighting columns, pooled in the same order; the pooled cases' weighting
		Matrix<String, String> weightsA = data.getStringTablesByType().get(groupA);
		Matrix<String, String> weightsB = data.getStringTablesByType().get(groupB);
		// With no weighting table for group A the pooled weights are null, and every permuted
		// estimate below then passes null as well.
		Matrix<String, String> pooledWeights = weightsA == null ? null : weightsA.appendRows(weightsB);
		Weighting pooledWeighting = Weighting.fromSettings(fileSettings.getDataSettings(), pooledWeights);
		int sizeA = tableA.rows();
		int size = pooled.rows();

		setStatus(Translation.PermutationAlgorithm_calculating_original_samples_for_the_two_groups);
		groupResults = new HashMap<>();
		ConstructResult resultA = estimateGroup(data, tableA, weightsA, fileSettings);
		ConstructResult resultB = estimateGroup(data, tableB, weightsB, fileSettings);
		groupResults.put(groupA, resultA);
		groupResults.put(groupB, resultB);
		// The pooled estimate serves only the MICOM mean and variance steps through its construct
		// scores; in consistent mode it stays null and is never read.
		ConstructResult pooledResult = consistent ? null : estimateGroup(data, pooled, pooledWeights, fileSettings);
		// Standardised once with the pooled weighting; every permutation forms its composites on
		// this same table, so the composite correlations differ only through the weights.
		Matrix<String, Construct2> pooledStandardized = pooled.standardized(true, true, false, pooledWeighting);
		List<Construct3> constructs = resultA.getConstructIndicatorMap().getColumnKeys();

		int samples = settings.getSamples();
		// One seed per permutation: the split of sample s depends only on seeds[s], not on the
		// order in which parallel tasks run.
		long[] seeds = new SeedGenerator(settings.getSeedType()).nextLongs(samples);
		Map<String, BootstrapResult> results = new HashMap<>();
		for (String name : ESTIMATES)
			results.put(name, new BootstrapResult(estimateOf(resultA, name), samples));
		// MICOM tables with one row per construct: the correlation c with 1 - c beside it, the
		// mean difference, and the log variance ratio.
		BootstrapResult<Construct3, String> micomCorrelations = new BootstrapResult<>(constructs, List.of("c", "1 - c"), samples);
		BootstrapResult<Construct3, String> micomMeanDifferences = new BootstrapResult<>(constructs, List.of("mean"), samples);
		BootstrapResult<Construct3, String> micomVarianceRatios = new BootstrapResult<>(constructs, List.of("variance"), samples);
		// Filled by the second callback in the order it receives samples; perSample numbers its
		// rows by this position.
		List<Sample> all = new ArrayList<>();
		// The first callback maps a sample index to a task that builds one Sample; the second
		// stores that Sample under the same index.
		runSamples(Translation.PermutationAlgorithm_running_permutations, samples, settings.isParallelProcessing(), s -> () -> {
			// With size 5, sizeA 2 and order {3, 0, 4, 1, 2}, group A gets pooled rows 3 and 0 and
			// group B rows 4, 1 and 2, keeping both original group sizes.
			int[] order = shuffle(size, seeds[s]);
			int[] rowsA = java.util.Arrays.copyOfRange(order, 0, sizeA);
			int[] rowsB = java.util.Arrays.copyOfRange(order, sizeA, size);
			// The weighting rows are picked with the same indices, so each case keeps its own
			// weight in its new group.
			ConstructResult a = estimateGroup(data, pooled.selectRows(rowsA), pooledWeights == null ? null : pooledWeights.selectRows(rowsA), fileSettings);
			ConstructResult b = estimateGroup(data, pooled.selectRows(rowsB), pooledWeights == null ? null : pooledWeights.selectRows(rowsB), fileSettings);
			Sample sample = new Sample();
			for (String name : ESTIMATES)
				sample.differences.put(name, difference(estimateOf(a, name), estimateOf(b, name)));
			if (!consistent) {
				sample.compositeCorrelations = compositeCorrelations(pooledStandardized, a, b);
				sample.meanDifferences = new double[constructs.size()];
				sample.logVarianceRatios = new double[constructs.size()];
				// Scores come from the single pooled estimate and only their rows are
				// redistributed, so the mean and variance steps need no new estimation per
				// permutation.
				Matrix<String, Construct3> scores = pooledResult.getConstructScores();
				for (int j = 0; j < constructs.size(); j++) {
					double[] scoresA = scores.selectRows(rowsA).getColumn(j);
					double[] scoresB = scores.selectRows(rowsB).getColumn(j);
					sample.meanDifferences[j] = new Mean().evaluate(scoresA) - new Mean().evaluate(scoresB);
					// Log of A's variance over B's: equal variances give 0, and variances 2 and 1
					// give about 0.693.
					sample.logVarianceRatios[j] = Math.log(new Variance().evaluate(scoresA) / new Variance().evaluate(scoresB));
				}
			}
			return sample;
		}, (s, sample) -> {
			// Each permutation writes into its own slot s of every result.
			for (String name : ESTIMATES)
				results.get(name).setSample(sample.differences.get(name), s);
			if (!consistent) {
				Matrix<Construct3, String> c = new Matrix<>(constructs, List.of("c", "1 - c"));
				Matrix<Construct3, String> means = new Matrix<>(constructs, List.of("mean"));
				Matrix<Construct3, String> variances = new Matrix<>(constructs, List.of("variance"));
				for (int j = 0; j < constructs.size(); j++) {
					c.set(j, 0, sample.compositeCorrelations[j]);
					// The second column holds 1 - c, e.g. c = 0.98 gives 0.02.
					c.set(j, 1, 1 - sample.compositeCorrelations[j]);
					means.set(j, 0, sample.meanDifferences[j]);
					variances.set(j, 0, sample.logVarianceRatios[j]);
				}
				micomCorrelations.setSample(c, s);
				micomMeanDifferences.setSample(means, s);
				micomVarianceRatios.setSample(variances, s);
			}
			all.add(sample);
		});
		if (!shouldContinue())
			return null;

		setStatus(Translation.PermutationAlgorithm_assembling_results);
		// Sizes passed to the test: sizeA for group A and size - sizeA for group B.
		PermutationTest test = new PermutationTest(groupA, groupB, sizeA, size - sizeA, settings.getSignificanceLevel(),
				settings.getTestType());
		AdjacencyMatrix<Construct3> model = resultA.getModel();
		LoadingMatrix<Construct2, Construct3> blocks = resultA.getConstructIndicatorMap();
		// Path pairs are the model's edges; total and indirect pairs are ordered pairs of distinct
		// constructs whose original effect is nonzero in at least one group.
		List<Link<Construct3, Construct3>> paths = links(model.getNodes(), (i, j) -> model.hasEdge(i, j));
		List<Link<Construct3, Construct3>> totals = links(model.getNodes(),
				(i, j) -> i != j && (resultA.getTotalEffects().get(i, j) != 0 || resultB.getTotalEffects().get(i, j) != 0));
		List<Link<Construct3, Construct3>> indirect = links(model.getNodes(),
				(i, j) -> i != j && (resultA.getIndirectEffects().get(i, j) != 0 || resultB.getIndirectEffects().get(i, j) != 0));
		List<Link<Construct2, Construct3>> indicators = new ArrayList<>();
		// One link per indicator and the construct it belongs to, walking construct columns and
		// each column's predecessor rows.
		for (int j = 0; j < blocks.columns(); j++)
			for (int i : blocks.getPredecessors(j))
				indicators.add(new Link<>(blocks.getRowKeys().get(i), blocks.getColumnKeys().get(j), true));

		Matrix<Construct3, String> micomOriginal = null, micomMeans = null, micomVariances = null;
		Matrix<String, Construct3> permutationMicom = null;
		if (!consistent) {
			// The MICOM originals use each group's own standardized outer weights on the pooled
			// standardized data.
			Map<CaseGroup, Matrix<Construct2, Construct3>> weights = new HashMap<>();
			weights.put(groupA, resultA.getStandardizedOuterWeights());
			weights.put(groupB, resultB.getStandardizedOuterWeights());
			micomOriginal = test.permuteCorrelations(micomCorrelations, weights, pooledStandardized, pooledWeighting);
			micomMeans = test.permuteDifferences(micomMeanDifferences, pooledResult.getConstructScores(), pooledWeighting, weightsA, weightsB);
			micomVariances = test.permuteLogRatios(micomVarianceRatios, pooledResult.getConstructScores(), pooledWeighting, weightsA, weightsB);
			// Per-permutation composite correlations, one row per sample and one column per
			// construct.
			permutationMicom = perSample(all, constructs.size(), constructs, (sample, k) -> sample.compositeCorrelations[k]);
		}
		// Paths, loadings and weights also get per-sample tables of their differences, read by
		// label from each Sample; f-square is tested over the path pairs.
		return new Canvas(
				test.permutePairs(results.get("paths"), groups(resultA, resultB, "paths"), paths, Translation.ReportCommons_path_coefficients),
				test.permuteGroups(results.get("specific"), groups(resultA, resultB, "specific"), Translation.ReportCommons_specific_indirect_effects),
				test.permutePairs(results.get("indirect"), groups(resultA, resultB, "indirect"), indirect, Translation.ReportCommons_total_indirect_effects),
				test.permutePairs(results.get("total"), groups(resultA, resultB, "total"), totals, Translation.ReportCommons_total_effects),
				test.permutePairs(results.get("loadings"), groups(resultA, resultB, "loadings"), indicators, Translation.ReportCommons_outer_loadings),
				test.permutePairs(results.get("weights"), groups(resultA, resultB, "weights"), indicators, Translation.ReportCommons_outer_weights),
				test.permuteGroups(results.get("r2"), groups(resultA, resultB, "r2"), Translation.ReportCommons_r_square),
				test.permuteGroups(results.get("r2adj"), groups(resultA, resultB, "r2adj"), Translation.PlsAlgorithm_r_square_adjusted),
				test.permutePairs(results.get("fsquare"), groups(resultA, resultB, "fsquare"), paths, Translation.PlsAlgorithm_f_square),
				test.permuteGroups(results.get("ave"), groups(resultA, resultB, "ave"), Translation.ReportCommons_average_variance_extracted_ave),
				test.permuteGroups(results.get("rhoc"), groups(resultA, resultB, "rhoc"), Translation.ReportCommons_composite_reliability),
				test.permuteGroups(results.get("rhoa"), groups(resultA, resultB, "rhoa"), Translation.PlscAlgorithm_rho_a),
				test.permuteGroups(results.get("alpha"), groups(resultA, resultB, "alpha"), Translation.ReportCommons_cronbachs_alpha),
				micomOriginal, micomMeans, micomVariances,
				perSample(all, paths.size(), paths, (sample, k) -> cell(sample, "paths", paths.get(k).getLeft(), paths.get(k).getRight())),
				perSample(all, indicators.size(), indicators, (sample, k) -> cell(sample, "loadings", indicators.get(k).getLeft(), indicators.get(k).getRight())),
				perSample(all, indicators.size(), indicators, (sample, k) -> cell(sample, "weights", indicators.get(k).getLeft(), indicators.get(k).getRight())),
				permutationMicom);
	}

	private ConstructResult estimateGroup(WeightingModelReport data, Matrix<String, Construct2> table, Matrix<String, String> weights, ModelFileSettings settings) {
		// Builds a new algorithm on each call, so parallel permutation tasks share no estimator;
		// the result of createStageEstimator is used as a ConstructResult.
		PlsAlgorithm algorithm = consistent ? new ModelFitAlgorithm(context, null) : new PlsAlgorithm(context, null);
		return (ConstructResult) algorithm.createStageEstimator(data.withTables(table, weights), settings, ProgressReporter.noOp());
	}

	/** A random order of 0..size-1 (Fisher-Yates) from the given seed. */
	static int[] shuffle(int size, long seed) {
		// The same seed always gives the same order; size 0 or 1 returns the identity order
		// because the swap loop does not run.
		Random random = new Random(seed);
		int[] order = new int[size];
		for (int i = 0; i < size; i++)
			order[i] = i;
		// Walks from the last slot down, swapping slot i with a random slot j in 0..i.
		for (int i = size - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		return order;
	}

	/** Group B's values under group A's labels (both come from the same model in the same order). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Matrix difference(Matrix a, Matrix b) {
		// Subtracts cell by cell, e.g. a path of 0.40 in A and 0.25 in B gives 0.15.
		return a.subtract(new Matrix(a.getRowKeys(), a.getColumnKeys(), b.values()));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map groups(ConstructResult a, ConstructResult b, String name) {
		Matrix first = estimateOf(a, name);
		Map map = new HashMap<>();
		map.put(groupA, first);
		map.put(groupB, new Matrix(first.getRowKeys(), first.getColumnKeys(), estimateOf(b, name).values()));
		return map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static double cell(Sample sample, String name, Object row, Object column) {
		// Looks up the cell by row and column labels rather than index, so the link order need not
		// follow the matrix order.
		Matrix m = sample.differences.get(name);
		return m.valueAt(row, column);
	}

	private static <K> Matrix<String, K> perSample(List<Sample> samples, int count, List<K> labels,
			java.util.function.BiFunction<Sample, Integer, Double> value) {
		// Row labels are the translated sample text, numbered from 1.
		List<String> rows = new ArrayList<>();
		for (int s = 0; s < samples.size(); s++)
			rows.add(Translation.PermutationAlgorithm_sample_x.withParameters(s + 1).translation());
		Matrix<String, K> result = new Matrix<>(rows, labels);
		// Only the first count columns are filled; every caller passes the size of its label list.
		for (int s = 0; s < samples.size(); s++)
			for (int k = 0; k < count; k++)
				result.set(s, k, value.apply(samples.get(s), k));
		return result;
	}

	private static List<Link<Construct3, Construct3>> links(List<Construct3> nodes,
			java.util.function.BiPredicate<Integer, Integer> include) {
		List<Link<Construct3, Construct3>> links = new ArrayList<>();
		// Tests every ordered pair including the diagonal, so the predicate alone decides about i
		// == j; path links rely on hasEdge for that.
		for (int i = 0; i < nodes.size(); i++)
			for (int j = 0; j < nodes.size(); j++)
				if (include.test(i, j))
					links.add(new Link<>(nodes.get(i), nodes.get(j), true));
		return links;
	}

	/**
	 * MICOM step 2: for each construct, the correlation of the composites that the weights of the
	 * two groups give on the same pooled data.
	 */
	static double[] compositeCorrelations(Matrix<String, Construct2> pooledStandardized, ConstructResult a, ConstructResult b) {
		// The block structure and the construct count come from a, and b's weights are read at the
		// same indices.
		LoadingMatrix<Construct2, Construct3> blocks = a.getConstructIndicatorMap();
		double[] result = new double[blocks.columns()];
		for (int j = 0; j < blocks.columns(); j++) {
			double[] first = new double[pooledStandardized.rows()];
			double[] second = new double[pooledStandardized.rows()];
			for (int r = 0; r < pooledStandardized.rows(); r++)
				for (int i : blocks.getPredecessors(j)) {
					first[r] += pooledStandardized.get(r, i) * a.getStandardizedOuterWeights().get(i, j);
					second[r] += pooledStandardized.get(r, i) * b.getStandardizedOuterWeights().get(i, j);
				}
			// Identical weights in both groups give a correlation of 1.
			result[j] = new PearsonsCorrelation().correlation(first, second);
		}
		return result;
	}

	@Override
	protected AbstractReport<WeightingModelReport, Canvas> createReport(WeightingModelReport data, Canvas result,
			ModelFileSettings settings) {
		// Passes groupResults, groupA and groupB as left by the last estimate call.
		return new PermutationGroupComparison(context, data, result, settings, groupResults, groupA, groupB, consistent);
	}
}
