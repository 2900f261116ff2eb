/*
 * Estimates one PROCESS model from indicator data and settings and returns it as a
 * LicenseStateHolder. create first forms each variable's score as the mean of its indicators and
 * transforms it by the data metric. It keeps the untransformed means for moderator levels and
 * reliabilities, and forms control variables the same way. Each dependent variable is then
 * regressed on its predictors, product terms and acting controls, in that order, which the
 * coefficient indexes rely on. From the path matrix it derives total, indirect, specific and
 * conditional effects, then score statistics and reliabilities. The class holds no state, so a new
 * instance can be made for each sample.
 */
package com.solrirel.algorithm.process.bootstrapping.sample;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.analysis.common.DataChecks;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.process.DataMetric;
import com.solrirel.api.settings.process.ProcessSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.ReportBuilderTarget;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.licensing9.Translation;
import com.solrirel.math.core.ModelMatrices;

/**
 * Estimates a PROCESS model: each variable is the mean of its indicators (centred or standardized
 * as the settings say); each dependent variable is regressed by ordinary least squares on its
 * predictors, the products of each moderated predictor with its moderator and the control
 * variables acting on it. The moderated paths' effects are evaluated at low, mean and high values
 * of the moderator (one standard deviation below and above the mean; zero and one for a binary
 * moderator), and so are the indirect effects along paths with a moderated path.
 */
public class LicenseStateHolderFactory {

	/** The moderator levels of a continuous moderator, in standard deviations from its mean. */
	private static final double[] LEVELS = { -1, 0, 1 };

	public LicenseStateHolder create(ProcessAnalysisData data, ModelFileSettings settings, ProgressReporter reporter) {
		ProcessSettings processSettings = settings.getProcessAlgorithmSettings();
		DataMetric metric = processSettings.getDataMetric();
		AdjacencyMatrix<Construct3> inner = data.getInnerModel();
		LoadingMatrix<Construct2, Construct3> outer = data.getOuterModel();
		List<Construct3> variables = inner.getNodes();
		Matrix<String, Construct2> raw = data.getPrimaryTable();
		int n = raw.rows();

		// the variables: means of their indicators, transformed as the data metric says
		Map<Construct3, double[]> rawScores = new LinkedHashMap<>();
		Map<Construct3, double[]> scores = new LinkedHashMap<>();
		for (Construct3 variable : variables) {
			// outer.columnIndex can be negative for a variable missing from the outer model;
			// meanOfIndicators then returns an all-NaN score.
			double[] score = meanOfIndicators(raw, outer, variable, outer.columnIndex(variable));
			rawScores.put(variable, score);
			// rawScores keeps the untransformed means that moderator levels and reliabilities
			// need, while scores feeds the regressions and score tables.
			scores.put(variable, transform(score, metric));
		}
		// the control variables, means of their indicators
		Map<ReportBuilderTarget, double[]> controls = new LinkedHashMap<>();
		LoadingMatrix<ReportBuilderTarget, Construct3> controlModel = data.getIndicatorModel();
		LoadingMatrix<Construct2, ReportBuilderTarget> controlIndicators = data.getControlIndicatorModel();
		// Controls are formed only when the setting is on and both control models exist; otherwise
		// the map stays empty and the control tables have no rows.
		if (processSettings.isConsiderControlVariables() && controlModel != null && controlIndicators != null)
			for (ReportBuilderTarget control : controlModel.getRowKeys())
				controls.put(control, transform(meanOfIndicators(raw, controlIndicators, control,
						controlIndicators.columnIndex(control)), metric));

		LicenseStateHolder result = new LicenseStateHolder();
		result.setLinks(inner);
		Matrix<Construct3, Construct3> paths = new Matrix<>(variables, variables);
		// Rows follow the control map's insertion order, the same order in which controls join
		// each regression.
		Matrix<ReportBuilderTarget, Construct3> controlWeights = new Matrix<>(new ArrayList<>(controls.keySet()), variables);
		Matrix<Construct3, String> intercepts = new Matrix<>(variables, List.of(Translation.IpaAlgorithm_intercepts.translation()));
		Matrix<Construct3, String> rSquare = new Matrix<>(variables, List.of(Translation.ReportCommons_r_square.translation()));
		Matrix<Construct3, String> rSquareAdjusted = new Matrix<>(variables, List.of(Translation.PlsAlgorithm_r_square_adjusted.translation()));
		Matrix<Construct3, Construct3> fSquare = new Matrix<>(variables, variables);
		Matrix<Construct3, Construct3> collinearity = new Matrix<>(variables, variables);
		Matrix<ReportBuilderTarget, Construct3> controlCollinearity = new Matrix<>(new ArrayList<>(controls.keySet()), variables);
		/** the coefficient of each moderated path's product term, by moderated path */
		Map<Link<Construct3, Construct3>, double[]> moderated = new LinkedHashMap<>();

		// The loop visits each variable as a possible dependent variable, in the inner model's
		// node order.
		for (int q = 0; q < variables.size(); q++) {
			Construct3 dependent = variables.get(q);
			// From how the indices are used below, these are the predictors of variable q; their
			// order fixes the coefficient positions 1 to p.
			int[] predecessors = inner.getRowIndices(q);
			// A variable with no predictors gets NaN intercept and R²; its path, f² and
			// collinearity cells are left as constructed.
			if (predecessors.length == 0) {
				intercepts.set(q, 0, Double.NaN);
				rSquare.set(q, 0, Double.NaN);
				rSquareAdjusted.set(q, 0, Double.NaN);
				continue;
			}
			// Design columns run predictors, then products, then acting controls, and coefficient
			// 0 is the intercept: predictor k sits at k + 1, product k at 1 + p + k, control k at
			// 1 + p + m + k. With 2 predictors and 1 product, the first control is at index 4.
			List<double[]> columns = new ArrayList<>();
			for (int p : predecessors)
				columns.add(scores.get(variables.get(p)));
			List<Group2> products = new ArrayList<>();
			List<Construct3> productSources = new ArrayList<>();
			for (Group2 moderation : data.getModerationEffects())
				if (dependent.equals(moderation.getTarget()))
					for (Construct3 source : moderation.getSources()) {
						// The product multiplies the source's and the moderator's scores element
						// by element after the metric transform.
						columns.add(product(scores.get(source), scores.get(moderation.getSource())));
						products.add(moderation);
						productSources.add(source);
					}
			List<ReportBuilderTarget> acting = new ArrayList<>();
			for (ReportBuilderTarget control : controls.keySet())
				if (controlModel.valueAt(control, dependent) != 0) {
					acting.add(control);
					columns.add(controls.get(control));
				}

			double[] y = scores.get(dependent);
			// Commons Math rejects a sample with too few rows for the number of columns.
			Fit fit = regress(y, columns);
			intercepts.set(q, 0, fit.coefficients[0]);
			rSquare.set(q, 0, fit.rSquare);
			rSquareAdjusted.set(q, 0, fit.adjustedRSquare);
			// VIFs cover every design column, products and controls included, so vif[c] matches
			// coefficient c + 1.
			double[] vif = varianceInflation(columns);
			for (int k = 0; k < predecessors.length; k++) {
				paths.set(predecessors[k], q, fit.coefficients[k + 1]);
				collinearity.set(predecessors[k], q, vif[k]);
				// others.remove(k) takes the int overload and removes by position; products and
				// controls stay in the reduced model.
				List<double[]> others = new ArrayList<>(columns);
				others.remove(k);
				// With a single column there is nothing left to regress on, so the reduced R² is
				// taken as 0.
				double without = others.isEmpty() ? 0 : regress(y, others).rSquare;
				// For example, R² of 0.40 in full and 0.30 without the predictor gives (0.40 −
				// 0.30) / 0.60 ≈ 0.167.
				fSquare.set(predecessors[k], q, (fit.rSquare - without) / (1 - fit.rSquare));
			}
			for (int k = 0; k < products.size(); k++) {
				Group2 moderation = products.get(k);
				Construct3 source = productSources.get(k);
				double coefficient = fit.coefficients[1 + predecessors.length + k];
				// Levels come from the moderator's untransformed scores and are then mapped into
				// the analysis metric, matching the product term's scale.
				double[] levels = moderatorLevels(rawScores.get(moderation.getSource()), metric);
				// main is the source's own coefficient, already stored above. With main 0.5,
				// product coefficient 0.2 and mean-centred levels −1.2, 0 and 1.2 (SD 1.2), the
				// effects are 0.26, 0.5 and 0.74.
				double main = paths.valueAt(source, dependent);
				double[] effects = new double[levels.length];
				for (int l = 0; l < levels.length; l++)
					effects[l] = main + coefficient * levels[l];
				moderated.put(new Link<>(source, dependent, true), effects);
			}
			for (int k = 0; k < acting.size(); k++) {
				// column indexes the coefficients; vif uses column − 1 because vif has no
				// intercept entry.
				int column = 1 + predecessors.length + products.size() + k;
				controlWeights.setValue(acting.get(k), dependent, fit.coefficients[column]);
				controlCollinearity.setValue(acting.get(k), dependent, vif[column - 1]);
			}
		}

		result.setPathCoefficients(paths);
		result.setControlVariables(controlWeights);
		result.setIntercepts(intercepts);
		result.setRSquare(rSquare);
		result.setRSquareAdjusted(rSquareAdjusted);
		result.setFSquare(fSquare);
		result.setCollinearity(collinearity);
		result.setControlCollinearity(controlCollinearity);
		// Indirect effects are total minus direct, cell by cell.
		Matrix<Construct3, Construct3> total = ModelMatrices.totalEffects(inner, paths);
		result.setTotalEffects(total);
		result.setIndirectEffects(total.subtract(paths));
		// Each specific effect is the product of the coefficients along the path; X→M 0.4 and M→Y
		// 0.5 give 0.2.
		List<Path2<Construct3>> indirectPaths = ListOps.enumeratePaths(inner);
		Matrix<Path2<Construct3>, String> specific = new Matrix<>(indirectPaths,
				List.of(Translation.ReportCommons_specific_indirect_effects.translation()));
		for (int k = 0; k < indirectPaths.size(); k++) {
			List<Construct3> nodes = indirectPaths.get(k).getNodes();
			double effect = 1;
			for (int i = 1; i < nodes.size(); i++)
				effect *= paths.valueAt(nodes.get(i - 1), nodes.get(i));
			specific.set(k, 0, effect);
		}
		result.setSpecificIndirectEffects(specific);
		// Runs only after paths and moderated are complete, since the conditional indirect effects
		// read both.
		conditionalEffects(result, moderated, indirectPaths, paths, data, rawScores);

		// Columns hold the transformed scores, so correlations, covariances and descriptives use
		// the analysis metric.
		Matrix<String, Construct3> scoreTable = new Matrix<>(raw.getRowKeys(), variables);
		for (int j = 0; j < variables.size(); j++)
			scoreTable.setColumn(j, scores.get(variables.get(j)));
		result.setScores(scoreTable);
		result.setCorrelations(scoreTable.correlationMatrix(null));
		result.setCovariances(scoreTable.covarianceMatrix(null));
		result.setDescriptives(ModelMatrices.summarize(scoreTable));
		result.setIndicatorData(raw);
		result.setIndicatorCorrelations(raw.correlationMatrix(null));
		// Reliabilities use the untransformed means in rawScores.
		reliabilities(result, raw, outer, variables, rawScores);
		return result;
	}

	/** The mean of the indicators of the variable in the given column; a variable with none gets NaN. */
	private static double[] meanOfIndicators(Matrix<String, Construct2> raw, LoadingMatrix<Construct2, ?> indicators,
			Object variable, int column) {
		double[] mean = new double[raw.rows()];
		// A negative column means the variable is not in the indicator model, and it gets an
		// all-NaN score.
		int[] block = column < 0 ? new int[0] : indicators.getPredecessors(column);
		if (block.length == 0) {
			java.util.Arrays.fill(mean, Double.NaN);
			return mean;
		}
		for (int i : block) {
			// Indicators are looked up by key, so the raw table needs a column for every indicator
			// in the block.
			double[] values = raw.getColumn(raw.columnIndex(indicators.getRowKey(i)));
			for (int r = 0; r < mean.length; r++)
				mean[r] += values[r] / block.length;
		}
		return mean;
	}

	/** The values centred (mean-centred metric) or standardized (standardized metric), else as they are. */
	private static double[] transform(double[] values, DataMetric metric) {
		// A null metric is treated like the unstandardized one.
		if (metric == null || metric == DataMetric.UNSTANDARDIZED)
			return values;
		// Uses the sample SD; values 2, 4 and 6 (mean 4, SD 2) become −1, 0 and 1 standardized, or
		// −2, 0 and 2 mean-centred.
		double mean = mean(values), deviation = deviation(values);
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = metric == DataMetric.STANDARDIZED ? (values[i] - mean) / deviation : values[i] - mean;
		return result;
	}

	/**
	 * The moderator's low, mean and high values in the metric of the analysis: one standard
	 * deviation below and above the mean, or zero and one for a binary moderator.
	 */
	private static double[] moderatorLevels(double[] rawModerator, DataMetric metric) {
		double mean = mean(rawModerator), deviation = deviation(rawModerator);
		double[] levels;
		// Binary detection runs on the raw values: a binary moderator gets the two levels 0 and 1,
		// any other the three from LEVELS.
		if (DataChecks.isBinary(rawModerator))
			levels = new double[] { 0, 1 };
		else {
			levels = new double[LEVELS.length];
			for (int l = 0; l < levels.length; l++)
				levels[l] = mean + LEVELS[l] * deviation;
		}
		// Levels are moved with the raw mean and SD, as transform moved the moderator itself.
		// Standardized levels of a continuous moderator become −1, 0 and 1; a 0/1 moderator with
		// mean 0.4 becomes −0.4 and 0.6 when mean-centred.
		for (int l = 0; l < levels.length; l++)
			if (metric == DataMetric.MEANCENTERED)
				levels[l] -= mean;
			else if (metric == DataMetric.STANDARDIZED)
				levels[l] = (levels[l] - mean) / deviation;
		return levels;
	}

	/**
	 * The effects of the moderated paths at the moderator levels, and of the indirect paths that
	 * run through a moderated path (their other paths at their estimates).
	 */
	private static void conditionalEffects(LicenseStateHolder result, Map<Link<Construct3, Construct3>, double[]> moderated,
			List<Path2<Construct3>> indirectPaths, Matrix<Construct3, Construct3> paths, ProcessAnalysisData data,
			Map<Construct3, double[]> rawScores) {
		// allBinary starts false when there are no moderations, and any non-binary moderator
		// clears it, so two-level labels appear only when every moderator is binary.
		boolean allBinary = !data.getModerationEffects().isEmpty();
		for (Group2 moderation : data.getModerationEffects())
			allBinary &= DataChecks.isBinary(rawScores.get(moderation.getSource()));
		// The labels fix the table height: 2 rows when all moderators are binary, otherwise 3.
		List<String> levels = allBinary
				? List.of(Translation.ProcessAlgorithm_at_zero.translation(), Translation.ProcessAlgorithm_at_one.translation())
				: List.of("-1 SD", "Mean", "+1 SD");
		List<Link<Construct3, Construct3>> links = new ArrayList<>(moderated.keySet());
		Matrix<String, Link<Construct3, Construct3>> direct = new Matrix<>(levels, links);
		for (int k = 0; k < links.size(); k++)
			fillLevels(direct, k, moderated.get(links.get(k)));
		result.setConditionalDirectEffects(direct);

		// Keeps only indirect paths with at least one moderated link.
		List<Path2<Construct3>> through = new ArrayList<>();
		for (Path2<Construct3> path : indirectPaths)
			if (moderatedLink(path, moderated) != null)
				through.add(path);
		Matrix<String, Path2<Construct3>> indirect = new Matrix<>(levels, through);
		for (int k = 0; k < through.size(); k++) {
			List<Construct3> nodes = through.get(k).getNodes();
			for (int l = 0; l < levels.size(); l++) {
				double effect = 1;
				for (int i = 1; i < nodes.size(); i++) {
					double[] conditional = conditionalOf(nodes.get(i - 1), nodes.get(i), moderated);
					// A moderated link gives its value at level l, any other link its coefficient;
					// X→M at 0.3, 0.5 and 0.7 with M→Y 0.4 gives 0.12, 0.2 and 0.28.
					effect *= conditional == null ? paths.valueAt(nodes.get(i - 1), nodes.get(i))
							: levelValue(conditional, l, levels.size());
				}
				indirect.set(l, k, effect);
			}
		}
		result.setConditionalIndirectEffects(indirect);
	}

	/** A binary moderator's two values go to the first and the last level, NaN between. */
	private static void fillLevels(Matrix<String, ?> table, int column, double[] values) {
		for (int l = 0; l < table.rows(); l++)
			table.set(l, column, levelValue(values, l, table.rows()));
	}

	private static double levelValue(double[] values, int level, int levels) {
		// Equal lengths map one to one; values {a, b} over 3 levels give a, NaN, b.
		if (values.length == levels)
			return values[level];
		if (level == 0)
			return values[0];
		return level == levels - 1 ? values[values.length - 1] : Double.NaN;
	}

	private static Link<Construct3, Construct3> moderatedLink(Path2<Construct3> path,
			Map<Link<Construct3, Construct3>, double[]> moderated) {
		List<Construct3> nodes = path.getNodes();
		// Returns the first moderated link joining consecutive nodes of the path, or null; the
		// caller only tests it for null.
		for (int i = 1; i < nodes.size(); i++)
			for (Link<Construct3, Construct3> link : moderated.keySet())
				if (link.getLeft().equals(nodes.get(i - 1)) && link.getRight().equals(nodes.get(i)))
					return link;
		return null;
	}

	private static double[] conditionalOf(Construct3 from, Construct3 to, Map<Link<Construct3, Construct3>, double[]> moderated) {
		// Matches by endpoints with a linear scan; a link that is not moderated gives null.
		for (Map.Entry<Link<Construct3, Construct3>, double[]> entry : moderated.entrySet())
			if (entry.getKey().getLeft().equals(from) && entry.getKey().getRight().equals(to))
				return entry.getValue();
		return null;
	}

	/** Average variance extracted and Cronbach's alpha of the variables measured by indicators. */
	private static void reliabilities(LicenseStateHolder result, Matrix<String, Construct2> raw,
			LoadingMatrix<Construct2, Construct3> outer, List<Construct3> variables, Map<Construct3, double[]> rawScores) {
		Matrix<Construct3, String> ave = new Matrix<>(variables,
				List.of(Translation.ReportCommons_average_variance_extracted_ave.translation()));
		Matrix<Construct3, String> alpha = new Matrix<>(variables, List.of(Translation.ReportCommons_cronbachs_alpha.translation()));
		for (int j = 0; j < variables.size(); j++) {
			int column = outer.columnIndex(variables.get(j));
			// As in meanOfIndicators, a variable absent from the outer model or without indicators
			// gets NaN below.
			int[] block = column < 0 ? new int[0] : outer.getPredecessors(column);
			if (block.length == 0) {
				ave.set(j, 0, Double.NaN);
				alpha.set(j, 0, Double.NaN);
				continue;
			}
			double[] score = rawScores.get(variables.get(j));
			double squares = 0, variances = 0;
			for (int i : block) {
				double[] indicator = raw.getColumn(raw.columnIndex(outer.getRowKey(i)));
				// AVE is the mean squared correlation of the indicators with the raw score; r =
				// 0.8 and 0.6 give (0.64 + 0.36) / 2 = 0.5.
				double r = correlation(indicator, score);
				squares += r * r;
				variances += deviation(indicator) * deviation(indicator);
			}
			ave.set(j, 0, squares / block.length);
			// the variance of the sum is k² times that of the mean
			double sumVariance = block.length * block.length * deviation(score) * deviation(score);
			// One indicator gives NaN because k − 1 would be zero; k = 2 with item variances 1 and
			// 1 and a sum variance of 3 gives 2 × (1 − 2/3) ≈ 0.667.
			alpha.set(j, 0, block.length < 2 ? Double.NaN : block.length / (block.length - 1.0) * (1 - variances / sumVariance));
		}
		result.setAverageVarianceExtractedRaw(ave);
		result.setCronbachsAlpha(alpha);
	}

	/** Ordinary least squares with an intercept: the intercept first, then one coefficient per column. */
	static Fit regress(double[] y, List<double[]> columns) {
		// Builds the n × k design one row per case; every column must have y.length entries.
		double[][] x = new double[y.length][columns.size()];
		for (int k = 0; k < columns.size(); k++)
			for (int i = 0; i < y.length; i++)
				x[i][k] = columns.get(k)[i];
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		// newSampleData adds the intercept column itself, so the k + 1 estimates put the intercept
		// first.
		ols.newSampleData(y, x);
		return new Fit(ols.estimateRegressionParameters(), ols.calculateRSquared(), ols.calculateAdjustedRSquared());
	}

	/** The variance inflation factor of each column: the diagonal of the inverse of their correlations. */
	private static double[] varianceInflation(List<double[]> columns) {
		int k = columns.size();
		double[] vif = new double[k];
		// A single column has nothing to be collinear with, so its VIF is 1.
		if (k == 1) {
			vif[0] = 1;
			return vif;
		}
		double[][] r = new double[k][k];
		for (int a = 0; a < k; a++)
			for (int b = 0; b < k; b++)
				r[a][b] = a == b ? 1 : correlation(columns.get(a), columns.get(b));
		// The diagonal of the inverse correlation matrix gives the VIFs; two columns with r = 0.6
		// get 1 / (1 − 0.36) = 1.5625 each.
		RealMatrix inverse = new SingularValueDecomposition(new Array2DRowRealMatrix(r, false)).getSolver().getInverse();
		for (int a = 0; a < k; a++)
			vif[a] = inverse.getEntry(a, a);
		return vif;
	}

	private static double[] product(double[] a, double[] b) {
		// Element by element; b must be at least as long as a.
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++)
			result[i] = a[i] * b[i];
		return result;
	}

	private static double mean(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += v;
		// An empty array gives 0/0, which is NaN.
		return sum / values.length;
	}

	/** The sample standard deviation (divisor n - 1). */
	private static double deviation(double[] values) {
		double mean = mean(values), squares = 0;
		for (double v : values)
			squares += (v - mean) * (v - mean);
		// A single value gives a zero divisor, and the result is NaN.
		return Math.sqrt(squares / (values.length - 1));
	}

	private static double correlation(double[] a, double[] b) {
		double ma = mean(a), mb = mean(b), ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < a.length; i++) {
			ab += (a[i] - ma) * (b[i] - mb);
			aa += (a[i] - ma) * (a[i] - ma);
			bb += (b[i] - mb) * (b[i] - mb);
		}
		// A constant column makes the denominator zero.
		return ab / Math.sqrt(aa * bb);
	}

	/** One regression: its coefficients (intercept first), R² and adjusted R². */
	static final class Fit {
		/**
		 * Estimates in Commons Math order, with the intercept at index 0.
		 */
		final double[] coefficients;
		final double rSquare;
		final double adjustedRSquare;

		Fit(double[] coefficients, double rSquare, double adjustedRSquare) {
			this.coefficients = coefficients;
			this.rSquare = rSquare;
			this.adjustedRSquare = adjustedRSquare;
		}
	}
}
