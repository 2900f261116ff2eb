/*
 * Runs confirmatory tetrad analysis on a PLS model. estimate picks the constructs whose indicator
 * blocks can be tested and lists each block's non-redundant tetrads from their indicator
 * covariances. It then draws bootstrap samples of the data rows and evaluates every tetrad on each
 * sample's covariance matrix. testTetrads turns the original and bootstrap values of each tetrad
 * into one row of statistics, and estimate gathers one such table per tested construct into the
 * list the report renders. Three lists indexed alike by block carry the tested indices, constructs
 * and tetrads between these steps.
 */
package com.solrirel.license6.pls.algorithms.cta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.client.IntegrityChecker;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ctapls.TailType;
import com.solrirel.api.settings.ctapls.TetradAlgorithmSettings;
import com.solrirel.core.RandomSampler;
import com.solrirel.core.SeedGenerator;
import com.solrirel.core.Weighting;
import com.solrirel.floatinglicense2.JobLabelList;
import com.solrirel.floatinglicense2.JobLabelType;
import com.solrirel.floatinglicense2.SectionRenderer;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.licensing9.Translation;

/**
 * Confirmatory tetrad analysis (CTA-PLS): for each construct measured in mode A with four or more
 * indicators, the non-redundant vanishing tetrads implied by a reflective measurement model are
 * tested with bootstrap samples. A tetrad whose (Bonferroni-adjusted) confidence interval
 * excludes zero speaks against the reflective model.
 */
public class CtaAlgorithm extends AbstractAlgorithm<WeightingModelReport, JobLabelList> {

	public CtaAlgorithm() {
		super(AlgorithmType.CTAPLS);
	}

	@Override
	protected void releaseResources() {
		IntegrityChecker.getInstance().runChecks();
	}

	@Override
	protected JobLabelList estimate(WeightingModelReport data, ModelFileSettings fileSettings) {
		TetradAlgorithmSettings settings = fileSettings.getTetradAlgorithmSettings();
		Matrix<String, Construct2> table = data.getPrimaryTable();
		LoadingMatrix<Construct2, Construct3> blocks = data.getConstructIndicatorMap();
		List<Construct3> constructs = blocks.getColumnKeys();
		List<int[]> testedBlocks = new ArrayList<>();
		List<Construct3> tested = new ArrayList<>();
		List<List<JobLabelType>> tetrads = new ArrayList<>();
		// Covariances of the full sample; block indices from getPredecessors index its rows and
		// columns.
		Matrix<Construct2, Construct2> covariances = table.covarianceMatrix(context);
		for (int c = 0; c < constructs.size(); c++) {
			int[] block = blocks.getPredecessors(c);
			// && binds tighter than ||, so a construct is skipped when it has fewer than four
			// indicators, is formative, or uses a mode other than MODE_A and AUTOMATIC. Four
			// indicators give 4*(4-3)/2 = 2 tetrads, five give 5.
			if (block.length < 4 || constructs.get(c).isFormative()
					|| constructs.get(c).getMeasurementModelWeightingMode() != AlgorithmMode.MODE_A
							&& constructs.get(c).getMeasurementModelWeightingMode() != AlgorithmMode.AUTOMATIC)
				continue;
			testedBlocks.add(block);
			tested.add(constructs.get(c));
			tetrads.add(nonRedundantTetrads(block.length, names(covariances, block)));
		}
		setStatus(Translation.TetradAlgorithm_calculate_non_redundant_tetrads);

		int samples = settings.getSamples();
		// One seed per sample, drawn before any sample runs, so the rows of sample s depend only
		// on seeds[s] and not on the order or thread that runs it.
		long[] seeds = new SeedGenerator(settings.getSeedType()).nextLongs(samples);
		List<double[][]> values = new ArrayList<>();
		// All arrays are allocated before sampling and each sample writes only its own column s,
		// so parallel samples never share a slot.
		for (List<JobLabelType> t : tetrads)
			values.add(new double[t.size()][samples]);
		runSamples(Translation.TetradAlgorithm_calculate_non_redundant_tetrads, samples, settings.isParallelProcessing(), s -> () -> {
			// Draws as many row indices as the table has rows, and the string table below is cut
			// with the same indices.
			int[] rows = RandomSampler.seededRandomInts(seeds[s], table.rows(), table.rows());
			// the drawn cases keep their weights
			return table.selectRows(rows).covarianceMatrix(Weighting.fromSettings(fileSettings.getDataSettings(),
					data.getStringTable() == null ? null : data.getStringTable().selectRows(rows)));
		}, (s, sampleCovariances) -> {
			for (int b = 0; b < testedBlocks.size(); b++) {
				// Cuts each tested block out of the sample covariances in the same index order
				// used when its tetrads were built.
				Matrix<Construct2, Construct2> block = sampleCovariances.selectRows(testedBlocks.get(b)).selectColumns(testedBlocks.get(b));
				for (int t = 0; t < tetrads.get(b).size(); t++)
					values.get(b)[t][s] = tetrads.get(b).get(t).evaluate(block);
			}
		});
		// A cancelled run yields null instead of partial tables.
		if (!shouldContinue())
			return null;

		List<Matrix<JobLabelType, String>> items = new ArrayList<>();
		for (int b = 0; b < testedBlocks.size(); b++) {
			// Original tetrad values come from the full-sample covariances, cut the same way as in
			// each sample.
			Matrix<Construct2, Construct2> original = covariances.selectRows(testedBlocks.get(b)).selectColumns(testedBlocks.get(b));
			Matrix<JobLabelType, String> result = testTetrads(tetrads.get(b), original, values.get(b), settings);
			result.setLeftCornerDescription(tested.get(b).getCaption());
			items.add(result);
		}
		JobLabelList list = new JobLabelList();
		list.setItems(items);
		return list;
	}

	/**
	 * Captions of the block's indicators in block order, so names.get(q[0]) in a tetrad label is
	 * the block's q[0]-th indicator.
	 */
	private static List<String> names(Matrix<Construct2, Construct2> covariances, int[] block) {
		List<String> names = new ArrayList<>();
		for (int i : block)
			names.add(covariances.getRowKeys().get(i).getCaption());
		return names;
	}

	/**
	 * The k(k-3)/2 non-redundant tetrads of a block of k indicators. Each quadruple gives the
	 * tetrads tau_ghij and tau_gijh; a tetrad is kept when, under a one-factor model with distinct
	 * loadings, its derivative with respect to the covariances is independent of the derivatives of
	 * those kept before (a redundant tetrad vanishes whenever those do).
	 */
	static List<JobLabelType> nonRedundantTetrads(int k, List<String> names) {
		// pairs numbers each unordered indicator pair once and stores the number under both
		// orders; for k = 4: (0,1)=0, (0,2)=1, (0,3)=2, (1,2)=3, (1,3)=4, (2,3)=5.
		int[][] pairs = new int[k][k];
		int p = 0;
		for (int a = 0; a < k; a++)
			for (int c = a + 1; c < k; c++) {
				pairs[a][c] = p;
				pairs[c][a] = p++;
			}
		// A one-factor covariance matrix with loadings 1.1, 1.2, … and unit error variance; for
		// example sigma[0][1] = 1.1*1.2 = 1.32 and sigma[0][0] = 1.21 + 1 = 2.21.
		double[][] sigma = new double[k][k];
		for (int a = 0; a < k; a++)
			for (int c = 0; c < k; c++)
				sigma[a][c] = (1 + 0.1 * (a + 1)) * (1 + 0.1 * (c + 1)) + (a == c ? 1 : 0);
		List<JobLabelType> kept = new ArrayList<>();
		List<double[]> basis = new ArrayList<>();
		// For k = 3 this is 0, and the loops stop at once with an empty list.
		int wanted = k * (k - 3) / 2;
		for (int g = 0; g < k && kept.size() < wanted; g++)
			for (int h = g + 1; h < k && kept.size() < wanted; h++)
				for (int i = h + 1; i < k && kept.size() < wanted; i++)
					for (int j = i + 1; j < k && kept.size() < wanted; j++) {
						int[][] candidates = { { g, h, i, j }, { g, i, j, h } };
						for (int[] q : candidates) {
							if (kept.size() >= wanted)
								break;
							String label = names.get(q[0]) + "," + names.get(q[1]) + "," + names.get(q[2]) + "," + names.get(q[3]);
							// Numbers are kept.size() + 1, so kept tetrads are numbered 1, 2, …
							// with no gaps from skipped candidates.
							JobLabelType tetrad = new JobLabelType(kept.size() + 1, q[0], q[1], q[2], q[3], label);
							// Gram-Schmidt: the gradient is projected off every kept direction. A
							// remainder with norm below 1e-9 lies in their span, so the tetrad is
							// redundant and skipped.
							double[] residual = tetrad.gradient(sigma, pairs);
							for (double[] e : basis) {
								double dot = 0;
								for (int x = 0; x < residual.length; x++)
									dot += residual[x] * e[x];
								for (int x = 0; x < residual.length; x++)
									residual[x] -= dot * e[x];
							}
							double norm = Math.sqrt(java.util.Arrays.stream(residual).map(v -> v * v).sum());
							if (norm < 1e-9)
								continue;
							for (int x = 0; x < residual.length; x++)
								residual[x] /= norm;
							basis.add(residual);
							kept.add(tetrad);
						}
					}
		return kept;
	}

	/**
	 * The test table of a construct's tetrads: original value, bootstrap mean, standard deviation,
	 * t statistic, p value, bias-corrected confidence interval, and the interval with the
	 * significance level divided by the number of tetrads (Bonferroni).
	 */
	static Matrix<JobLabelType, String> testTetrads(List<JobLabelType> tetrads, Matrix<Construct2, Construct2> original,
			double[][] samples, TetradAlgorithmSettings settings) {
		List<String> columns = List.of(Translation.TetradAlgorithm_original_sample.translation(),
				Translation.TetradAlgorithm_sample_mean.translation(), Translation.TetradAlgorithm_standard_deviation.translation(),
				Translation.TetradAlgorithm_t_statistic.translation(), Translation.TetradAlgorithm_p_values.translation(),
				Translation.TetradAlgorithm_bias.translation(), Translation.TetradAlgorithm_ci_low.translation(),
				Translation.TetradAlgorithm_ci_up.translation(), Translation.TetradAlgorithm_alpha_adj.translation(),
				Translation.TetradAlgorithm_z1_1_minus_alpha.translation(), Translation.TetradAlgorithm_ci_low_adj.translation(),
				Translation.TetradAlgorithm_ci_up_adj.translation());
		Matrix<JobLabelType, String> result = new Matrix<>(tetrads, columns);
		boolean twoTailed = settings.getTestType() == TailType.TWO_TAILED;
		double alpha = settings.getSignificanceLevel();
		NormalDistribution normal = new NormalDistribution();
		double alphaAdjusted = alpha / tetrads.size();
		// With alpha 0.05 two-tailed and two tetrads, alphaAdjusted is 0.025, z is about 1.96 and
		// zAdjusted about 2.24.
		double z = normal.inverseCumulativeProbability(1 - (twoTailed ? alpha / 2 : alpha));
		double zAdjusted = normal.inverseCumulativeProbability(1 - (twoTailed ? alphaAdjusted / 2 : alphaAdjusted));
		for (int t = 0; t < tetrads.size(); t++) {
			double value = tetrads.get(t).evaluate(original);
			double[] s = samples[t];
			double mean = java.util.Arrays.stream(s).average().orElse(Double.NaN);
			double variance = 0;
			for (double v : s)
				variance += (v - mean) * (v - mean);
			// Sample standard deviation with n - 1 in the denominator.
			double sd = Math.sqrt(variance / (s.length - 1));
			double tValue = Math.abs(value / sd);
			// Upper-tail probability of |t| with samples - 1 degrees of freedom, doubled below for
			// a two-tailed test.
			double p = 1 - new TDistribution(s.length - 1).cumulativeProbability(tValue);
			double bias = mean - value;
			// The interval is centred on value - bias = 2*value - mean: value 0.10, mean 0.12 and
			// sd 0.05 give centre 0.08 and, with z 1.96, bounds -0.018 and 0.178. Entries follow
			// the order of columns, so both lists must change together.
			double[] row = { value, mean, sd, tValue, twoTailed ? 2 * p : p, bias, value - bias - z * sd, value - bias + z * sd,
					alphaAdjusted, zAdjusted, value - bias - zAdjusted * sd, value - bias + zAdjusted * sd };
			for (int c = 0; c < row.length; c++)
				result.set(t, c, row[c]);
		}
		return result;
	}

	@Override
	protected AbstractReport<WeightingModelReport, JobLabelList> createReport(WeightingModelReport data, JobLabelList result,
			ModelFileSettings settings) {
		return new SectionRenderer(context, data, result, settings);
	}
}
