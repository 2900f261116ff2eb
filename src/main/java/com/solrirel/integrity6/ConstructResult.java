/*
 * Holds a PLS estimate in fields with Lombok getters and setters, and derives its quality criteria
 * in computeQualityCriteria. Setters supply the model, the indicator mapping, data, scores,
 * weights, loadings and path coefficients before that method runs. It then fills effects, R
 * square, f square, reliabilities, HTMT, validity, collinearity, selection criteria and intercepts
 * in a fixed order, each step reading what earlier ones wrote. The fit statistics come last, when
 * estimateFit is set. The explicit getters expose fields under other names or cut single rows out
 * of the fit statistic tables.
 */
package com.solrirel.integrity6;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Group2;
import com.solrirel.license6.MagicConstruct;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.licensing9.Translation;
import com.solrirel.math.core.ModelMatrices;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The estimate of a PLS path model: the model and data it was computed from, its outer weights,
 * scores, loadings and path coefficients, and the quality criteria derived from them.
 */
@Getter
@Setter
public class ConstructResult implements IndicatorModel {

	/** The paths between the constructs. */
	protected AdjacencyMatrix<Construct3> model;
	/** The measurement model: indicators by constructs. */
	protected LoadingMatrix<Construct2, Construct3> constructIndicatorMap;
	/** The indicator data the estimates refer to (standardized unless the settings say otherwise). */
	@Getter(AccessLevel.NONE)
	protected Matrix<String, Construct2> dataSet;
	/**
	 * Unstandardized indicator data. When present, its covariances fill indicatorCovariances if
	 * that is unset, and its summary fills indicatorData and meanValues.
	 */
	protected Matrix<String, Construct2> rawData;
	protected Matrix<String, String> stringTable;
	/**
	 * Lombok's getter is switched off here. getStandardizationOption returns the field, and
	 * computeConditionalEffects compares it with STANDARDIZED.
	 */
	@Getter(AccessLevel.NONE)
	protected StandardizationMode settings;
	/**
	 * Passed to every correlation, covariance, mean and standard deviation computed here;
	 * isBaseComplete also requires it.
	 */
	protected Weighting context;
	protected BootstrappingMethod bootstrappingMethod;
	/**
	 * When true, computeQualityCriteria ends by computing both fit statistic tables.
	 */
	protected boolean estimateFit;
	protected boolean covarianceData;
	/**
	 * The n of adjusted R square, chi-square and the model selection criteria. With n equal to the
	 * predictor count plus one, the adjusted R square denominator is zero.
	 */
	protected int sampleSize;

	/** Outer weights as reported (on the scale of the data the settings choose). */
	protected Matrix<Construct2, Construct3> outerWeights;
	/** Outer weights of the standardized indicators. */
	protected Matrix<Construct2, Construct3> standardizedOuterWeights;
	protected Matrix<Construct3, Construct3> pathCoefficients;
	/**
	 * Used for the intercepts in place of pathCoefficients when set.
	 */
	protected Matrix<Construct3, Construct3> unstandardizedPathCoefficients;
	/** Outer loadings on the scale of the raw data. */
	protected Matrix<Construct2, Construct3> outerLoadings;
	/** Outer loadings of the standardized indicators (correlations with the scores). */
	protected Matrix<Construct2, Construct3> standardizedOuterLoadings;
	protected Matrix<Construct2, Construct3> unstandardizedOuterLoadings;
	/**
	 * One column per construct in model order. It supplies the construct correlations when those
	 * are unset, the moderator's mean and deviation, the cross loadings and the intercepts.
	 */
	protected Matrix<String, Construct3> constructScores;
	protected Matrix<Construct3, Construct3> constructCorrelations;
	protected Matrix<Construct3, Construct3> constructCovariances;
	protected Matrix<Construct2, Construct2> indicatorCorrelations;
	protected Matrix<Construct2, Construct2> indicatorCovariances;

	/**
	 * Lombok's getter is switched off here; getRSquare returns the field. Constructs without
	 * predecessors hold NaN.
	 */
	@Getter(AccessLevel.NONE)
	protected Matrix<Construct3, String> rSquares;
	protected Matrix<Construct3, String> rSquareAdjusted;
	/**
	 * Indexed predictor by target, like the path coefficients; cells for pairs without a path are
	 * not written.
	 */
	protected Matrix<Construct3, Construct3> fSquare;
	protected Matrix<Construct3, Construct3> totalEffects;
	protected Matrix<Construct3, Construct3> indirectEffects;
	protected Matrix<Construct3, String> averageVariance;
	protected Matrix<Construct3, String> compositeReliabilityRhoA;
	protected Matrix<Construct3, String> compositeReliabilityRhoC;
	protected Matrix<Construct3, String> cronbachsAlpha;
	protected Matrix<Construct3, Construct3> htmtCriterion;
	protected Matrix<Construct3, String> averageVarianceExtractedRaw;
	protected Matrix<Path2<Construct3>, String> specificIndirectEffects;
	/** Effects of the moderated paths at the moderators' levels; no columns without moderation. */
	protected Matrix<String, Link<Construct3, Construct3>> conditionalDirectEffects;
	protected Matrix<String, Path2<Construct3>> conditionalIndirectEffects;

	/** SRMR, d_ULS, d_G, chi-square and NFI of the saturated model, null when not estimated. */
	protected Matrix<String, String> fitStatistics;
	/** The same measures for the estimated model. */
	protected Matrix<String, String> estimatedFitStatistics;
	/** Indicator correlations implied by the saturated model (constructs freely correlated). */
	protected Matrix<Construct2, Construct2> impliedCorrelations;
	/** Indicator correlations implied by the estimated path model. */
	protected Matrix<Construct2, Construct2> estimatedCorrelations;
	protected Matrix<Construct2, Construct3> crossLoadings;
	protected Matrix<Construct3, Construct3> fornellLarckerCriterion;
	/** Variance inflation factors of each indicator within its block. */
	protected Matrix<Construct2, String> outerModelList;
	/** Variance inflation factors of each predictor of each construct. */
	protected Matrix<Construct3, Construct3> innerModelMatrix;
	protected Matrix<Construct3, String> modelSelectionCriteria;
	protected Matrix<Construct3, String> intercepts;
	protected Matrix<Construct2, String> meanValues;
	protected Matrix<Construct2, String> indicatorData;
	protected Matrix<String, String> minimumSampleSize;

	protected Matrix<String, Construct2> indicatorResiduals;
	protected Matrix<Construct3, String> scoreDescriptives;
	protected Matrix<String, String> weightHistory;
	protected Matrix<String, Construct2> outerResiduals;
	protected Matrix<Construct2, Construct2> outerResidualCorrelations;
	protected Matrix<Construct2, String> outerResidualSummary;
	protected Matrix<String, Construct3> innerResiduals;
	protected Matrix<Construct3, Construct3> innerResidualCorrelations;
	protected Matrix<Construct3, String> innerResidualSummary;

	public AdjacencyMatrix<Construct3> getConstructTable() {
		return model;
	}

	/** The indicator data the estimates refer to. */
	public Matrix<String, Construct2> getPrimaryTable() {
		return dataSet;
	}

	public StandardizationMode getStandardizationOption() {
		return settings;
	}

	public Matrix<String, String> getSaturatedSrmr() {
		// fitMeasures writes its rows in the order SRMR, d_ULS, d_G, chi-square, NFI, so indices 0
		// to 4 pick one of them as a one-row matrix.
		return fitStatistic(0);
	}

	public Matrix<String, String> getSaturatedUls() {
		return fitStatistic(1);
	}

	public Matrix<String, String> getSaturatedG() {
		return fitStatistic(2);
	}

	public Matrix<String, String> getSaturatedChiSquare() {
		return fitStatistic(3);
	}

	public Matrix<String, String> getSaturatedNfi() {
		return fitStatistic(4);
	}

	public Matrix<String, String> getEstimatedSrmr() {
		return estimatedFitStatistic(0);
	}

	public Matrix<String, String> getEstimatedUls() {
		return estimatedFitStatistic(1);
	}

	public Matrix<String, String> getEstimatedG() {
		return estimatedFitStatistic(2);
	}

	public Matrix<String, String> getEstimatedChiSquare() {
		return estimatedFitStatistic(3);
	}

	public Matrix<String, String> getEstimatedNfi() {
		return estimatedFitStatistic(4);
	}

	private Matrix<String, String> estimatedFitStatistic(int row) {
		// Null when the estimated fit table was neither computed nor set.
		return estimatedFitStatistics == null ? null : estimatedFitStatistics.selectRows(new int[] { row });
	}

	public Matrix<Construct3, String> getRSquare() {
		return rSquares;
	}

	/** The latent variable correlations, read for every pair of constructs. */
	public Matrix<Construct3, Construct3> getHtmtCriterionPairs() {
		return constructCorrelations;
	}

	/** The indicator correlations observed in the data. */
	public Matrix<Construct2, Construct2> getObservedCovariance() {
		return indicatorCorrelations;
	}

	/** The indicator correlations the estimated model implies (set with the fit statistics). */
	public Matrix<Construct2, Construct2> getImpliedCovariance() {
		return impliedCorrelations;
	}

	/** SRMR of the data the estimate was computed from. */
	public Matrix<String, String> getSrmrObservedCorrelations() {
		return fitStatistic(0);
	}

	/** SRMR, recorded from runs on data transformed to the implied correlations. */
	public Matrix<String, String> getSrmrImpliedCorrelations() {
		return fitStatistic(0);
	}

	/** d_ULS of the data the estimate was computed from. */
	public Matrix<String, String> getUlsObservedCorrelations() {
		return fitStatistic(1);
	}

	public Matrix<String, String> getUlsImpliedCorrelations() {
		return fitStatistic(1);
	}

	/** d_G of the data the estimate was computed from. */
	public Matrix<String, String> getUlsSecondObserved() {
		return fitStatistic(2);
	}

	public Matrix<String, String> getUlsSecondImplied() {
		return fitStatistic(2);
	}

	private Matrix<String, String> fitStatistic(int row) {
		return fitStatistics == null ? null : fitStatistics.selectRows(new int[] { row });
	}

	/** The path coefficients under the name the bootstrapping tables use. */
	public Matrix<Construct3, Construct3> getInnerWeights() {
		return pathCoefficients;
	}

	/** True once the model, the data and the estimation settings are set. */
	public boolean isBaseComplete() {
		return model != null && constructIndicatorMap != null && context != null;
	}

	public boolean hasFitStatistics() {
		return fitStatistics != null;
	}

	public boolean isFitComplete() {
		// Besides the fit statistics this needs the residual, descriptive and history fields. None
		// of this class's computations assigns those, so they arrive through their setters.
		return hasFitStatistics() && indicatorResiduals != null && scoreDescriptives != null && weightHistory != null
				&& outerResiduals != null && innerResiduals != null && totalEffects != null;
	}

	/**
	 * Derives the quality criteria from the estimate: R square and adjusted R square, f square,
	 * total and indirect effects, average variance extracted, composite reliabilities rho_A and
	 * rho_C, Cronbach's alpha, the HTMT criterion and the correlations between the indicators.
	 */
	public void computeQualityCriteria() {
		// Requires model, pathCoefficients, constructIndicatorMap, both kinds of outer loadings
		// and the standardized outer weights to be set. The correlation matrices are derived just
		// below when missing.
		List<Construct3> constructs = model.getNodes();
		// Each matrix is derived only when unset, so values set beforehand are kept.
		if (indicatorCorrelations == null && dataSet != null)
			indicatorCorrelations = dataSet.correlationMatrix(context);
		if (indicatorCovariances == null && rawData != null)
			indicatorCovariances = rawData.covarianceMatrix(context);
		if (constructCorrelations == null && constructScores != null)
			constructCorrelations = constructScores.correlationMatrix(context);
		totalEffects = ModelMatrices.totalEffects(model, pathCoefficients);
		// Total effects minus the direct paths leaves the part carried through intermediate
		// constructs.
		indirectEffects = totalEffects.subtract(pathCoefficients);
		rSquares = new Matrix<>(constructs, List.of("R-square"));
		rSquareAdjusted = new Matrix<>(constructs, List.of("R-square adjusted"));
		fSquare = new Matrix<>(constructs, constructs);
		for (int j = 0; j < constructs.size(); j++) {
			int[] predecessors = model.getRowIndices(j);
			// Exogenous constructs get NaN R square and no f square entries.
			if (predecessors.length == 0) {
				rSquares.set(j, 0, Double.NaN);
				rSquareAdjusted.set(j, 0, Double.NaN);
				continue;
			}
			double r2 = rSquare(j, predecessors);
			rSquares.set(j, 0, r2);
			// Example: R square 0.5, n = 100 and two predictors give 1 − 0.5 · 99 / 97 ≈ 0.490.
			rSquareAdjusted.set(j, 0, 1 - (1 - r2) * (sampleSize - 1) / (sampleSize - predecessors.length - 1));
			for (int k : predecessors) {
				// f square of predictor k is the R square lost when k is dropped, over 1 − R
				// square; a lone predictor compares against 0. Example: R square 0.5 falling to
				// 0.4 without k gives 0.1 / 0.5 = 0.2.
				int[] others = java.util.Arrays.stream(predecessors).filter(p -> p != k).toArray();
				double without = others.length == 0 ? 0 : rSquare(j, others);
				fSquare.set(k, j, (r2 - without) / (1 - r2));
			}
		}
		// The conditional effects read the specific indirect effects, so this must come first.
		specificIndirectEffects = specificIndirectEffects();
		computeConditionalEffects(constructs);
		computeReliabilities(constructs);
		// Runs after computeReliabilities because the Fornell-Larcker diagonal reads the average
		// variance extracted; it also reads the R squares computed above.
		computeDiscriminantValidityAndCollinearity(constructs);
		computeIntercepts(constructs);
		// computeFit reads rSquares and constructCorrelations, so it runs last.
		if (estimateFit)
			computeFit();
	}

	/** The product of the path coefficients along each path of three or more constructs. */
	private Matrix<Path2<Construct3>, String> specificIndirectEffects() {
		List<Path2<Construct3>> paths = ListOps.enumeratePaths(model);
		java.util.Collections.sort(paths);
		Matrix<Path2<Construct3>, String> effects = new Matrix<>(paths, List.of("Specific indirect effect"));
		for (int p = 0; p < paths.size(); p++) {
			List<Construct3> nodes = paths.get(p).getNodes();
			// Multiplies the direct coefficients link by link: a path A → B → C with 0.5 and 0.4
			// gives 0.2.
			double effect = 1;
			for (int k = 1; k < nodes.size(); k++)
				effect *= pathCoefficients.valueAt(nodes.get(k - 1), nodes.get(k));
			effects.set(p, 0, effect);
		}
		return effects;
	}

	/**
	 * The effects of the moderated paths with the moderator one standard deviation below its mean,
	 * at its mean and one above (at zero and one for a binary moderator), as the simple slope chart
	 * draws them, and the specific indirect effects along a moderated path (its other paths at
	 * their estimates).
	 */
	private void computeConditionalEffects(List<Construct3> constructs) {
		// Keyed by the predictor-to-target link. The LinkedHashMap keeps insertion order, which
		// becomes the column order.
		Map<Link<Construct3, Construct3>, double[]> moderated = new LinkedHashMap<>();
		boolean allBinary = true;
		for (Construct3 term : constructs)
			if (term instanceof MagicConstruct interaction && interaction.getIndicators() != null)
				for (Group2 moderation : interaction.getIndicators()) {
					// Only interactions of a single predictor with the moderator are handled; any
					// other moderation adds no entry.
					if (moderation.getSources().size() != 1)
						continue;
					Construct3 predictor = moderation.getSources().get(0), moderator = moderation.getSource(), target = moderation.getTarget();
					// Standardized results keep mean 0 and deviation 1, so the levels are −1, 0
					// and +1. Otherwise the moderator's score mean and standard deviation set
					// them.
					double mean = 0, deviation = 1;
					if (settings != StandardizationMode.STANDARDIZED && constructScores != null) {
						double[] scores = constructScores.getColumn(constructScores.getColumnKeys().indexOf(moderator));
						mean = ScaleStatistics.mean(scores, context);
						deviation = ScaleStatistics.standardDeviation(scores, context);
					}
					boolean binary = moderator.getScaleType() == ScaleType.BINARY;
					allBinary &= binary;
					double[] levels = binary ? new double[] { 0, 1 } : new double[] { mean - deviation, mean, mean + deviation };
					double[] effects = new double[levels.length];
					for (int l = 0; l < levels.length; l++)
						effects[l] = pathCoefficients.valueAt(predictor, target) + pathCoefficients.valueAt(term, target) * levels[l];
					moderated.put(new Link<>(predictor, target, true), effects);
				}
		// Rows are labelled at zero and at one only when there is moderation and every moderator
		// is binary. A mix uses the three SD rows, and each binary moderator's two values then go
		// to the first and last rows.
		List<String> levels = allBinary && !moderated.isEmpty()
				? List.of(Translation.ProcessAlgorithm_at_zero.translation(), Translation.ProcessAlgorithm_at_one.translation())
				: List.of("-1 SD", "Mean", "+1 SD");
		conditionalDirectEffects = new Matrix<>(levels, new ArrayList<>(moderated.keySet()));
		for (int k = 0; k < moderated.size(); k++)
			for (int l = 0; l < levels.size(); l++)
				conditionalDirectEffects.set(l, k, levelValue(moderated.get(conditionalDirectEffects.getColumnKey(k)), l, levels.size()));
		// Only specific indirect paths that run through a moderated link get conditional indirect
		// effects.
		List<Path2<Construct3>> through = specificIndirectEffects.getRowKeys().stream()
				.filter(path -> moderated.keySet().stream().anyMatch(link -> segment(path, link))).toList();
		conditionalIndirectEffects = new Matrix<>(levels, through);
		for (int k = 0; k < through.size(); k++) {
			List<Construct3> nodes = through.get(k).getNodes();
			for (int l = 0; l < levels.size(); l++) {
				double effect = 1;
				for (int i = 1; i < nodes.size(); i++) {
					double[] conditional = moderated.get(new Link<>(nodes.get(i - 1), nodes.get(i), true));
					// A moderated link contributes its effect at the level; every other link
					// contributes its plain coefficient.
					effect *= conditional == null ? pathCoefficients.valueAt(nodes.get(i - 1), nodes.get(i)) : levelValue(conditional, l, levels.size());
				}
				conditionalIndirectEffects.set(l, k, effect);
			}
		}
	}

	/** A binary moderator's two values go to the first and the last level, NaN between. */
	private static double levelValue(double[] values, int level, int levels) {
		if (values.length == levels)
			return values[level];
		// Example: binary values {0.2, 0.5} in a three-row table give 0.2, NaN, 0.5.
		return level == 0 ? values[0] : level == levels - 1 ? values[values.length - 1] : Double.NaN;
	}

	private static boolean segment(Path2<Construct3> path, Link<Construct3, Construct3> link) {
		// True when the link's two constructs are consecutive nodes of the path, in that
		// direction.
		List<Construct3> nodes = path.getNodes();
		for (int i = 1; i < nodes.size(); i++)
			if (nodes.get(i - 1).equals(link.getLeft()) && nodes.get(i).equals(link.getRight()))
				return true;
		return false;
	}

	/** R square of construct j regressed on the given predecessors (from construct correlations). */
	private double rSquare(int j, int[] predecessors) {
		// Solves R beta = r, with R the predecessors' correlations and r their correlations with
		// j, then takes R square = beta · r. Example: one predictor correlated 0.6 gives beta 0.6
		// and R square 0.36.
		Matrix<Construct3, Construct3> r = constructCorrelations.selectRows(predecessors).selectColumns(predecessors);
		Matrix<Construct3, Construct3> rj = constructCorrelations.selectRows(predecessors).selectColumns(new int[] { j });
		Matrix<Construct3, Construct3> beta = r.solve(rj);
		double r2 = 0;
		for (int k = 0; k < predecessors.length; k++)
			r2 += beta.get(k, 0) * rj.get(k, 0);
		return r2;
	}

	private void computeReliabilities(List<Construct3> constructs) {
		averageVariance = new Matrix<>(constructs, List.of("Average variance extracted (AVE)"));
		averageVarianceExtractedRaw = new Matrix<>(constructs, List.of("Average variance extracted (AVE)"));
		compositeReliabilityRhoA = new Matrix<>(constructs, List.of("Composite reliability (rho_a)"));
		compositeReliabilityRhoC = new Matrix<>(constructs, List.of("Composite reliability (rho_c)"));
		cronbachsAlpha = new Matrix<>(constructs, List.of("Cronbach's alpha"));
		htmtCriterion = new Matrix<>(constructs, constructs);
		for (int j = 0; j < constructs.size(); j++) {
			// block holds the indicator rows of construct j; an empty block makes the AVE 0 / 0,
			// which is NaN.
			int[] block = constructIndicatorMap.getPredecessors(j);
			int k = block.length;
			double sumLoadings = 0, sumSquares = 0, sumErrors = 0;
			for (int i : block) {
				double loading = standardizedOuterLoadings.get(i, j);
				sumLoadings += loading;
				sumSquares += loading * loading;
				sumErrors += 1 - loading * loading;
			}
			averageVariance.set(j, 0, sumSquares / k);
			double rawSquares = 0;
			for (int i : block)
				rawSquares += outerLoadings.get(i, j) * outerLoadings.get(i, j);
			averageVarianceExtractedRaw.set(j, 0, rawSquares / k);
			// rho_C example: loadings 0.8 and 0.8 give 1.6² = 2.56 over 2.56 + 0.72 ≈ 0.780.
			compositeReliabilityRhoC.set(j, 0, sumLoadings * sumLoadings / (sumLoadings * sumLoadings + sumErrors));
			double total = 0;
			for (int a : block)
				for (int b : block)
					total += indicatorCorrelations.get(a, b);
			// Standardized alpha, where the k unit diagonal entries stand in for the item
			// variances. Example: two indicators correlated 0.5 give a total of 3 and alpha 2 · (1
			// − 2/3) ≈ 0.667.
			cronbachsAlpha.set(j, 0, k < 2 ? Double.NaN : k / (k - 1.0) * (1 - k / total));
			// rho_A with the standardized weights scaled to a composite of unit variance
			double ww = 0, offDiagonal = 0, weightProducts = 0;
			for (int a : block) {
				double wa = standardizedOuterWeights.get(a, j);
				ww += wa * wa;
				for (int b : block) {
					if (a == b)
						continue;
					double wb = standardizedOuterWeights.get(b, j);
					offDiagonal += wa * indicatorCorrelations.get(a, b) * wb;
					weightProducts += wa * wa * wb * wb;
				}
			}
			// (w·w)² times the weighted sum of off-diagonal correlations, over the same sum with
			// w_a w_b in place of each correlation. A single indicator gets 1.
			compositeReliabilityRhoA.set(j, 0, k < 2 ? 1 : ww * ww * offDiagonal / weightProducts);
		}
		for (int a = 0; a < constructs.size(); a++)
			for (int b = 0; b < constructs.size(); b++) {
				if (a == b)
					continue;
				double hetero = meanCorrelation(constructIndicatorMap.getPredecessors(a), constructIndicatorMap.getPredecessors(b), false);
				double monoA = meanCorrelation(constructIndicatorMap.getPredecessors(a), constructIndicatorMap.getPredecessors(a), true);
				double monoB = meanCorrelation(constructIndicatorMap.getPredecessors(b), constructIndicatorMap.getPredecessors(b), true);
				// HTMT: the mean heterotrait correlation over the geometric mean of both monotrait
				// means. A construct with one indicator has no monotrait pair, so its entries are
				// NaN.
				htmtCriterion.set(a, b, hetero / Math.sqrt(monoA * monoB));
			}
	}

	/** Mean correlation between the indicators of two blocks; within one block the distinct pairs. */
	private double meanCorrelation(int[] first, int[] second, boolean sameBlock) {
		double sum = 0;
		int n = 0;
		for (int a : first)
			for (int b : second) {
				// Within a block each unordered pair counts once, and self correlations are left
				// out.
				if (sameBlock && a >= b)
					continue;
				sum += indicatorCorrelations.get(a, b);
				n++;
			}
		return n == 0 ? Double.NaN : sum / n;
	}

	/**
	 * The fit of the saturated model (constructs freely correlated) and of the estimated model
	 * (construct correlations implied by the paths): SRMR, d_ULS, d_G, chi-square and NFI of the
	 * indicator correlations each implies against the observed ones.
	 */
	private void computeFit() {
		impliedCorrelations = impliedIndicatorCorrelations(constructCorrelations);
		// The saturated fit uses the observed construct correlations and the estimated fit uses
		// those the paths imply; both then pass through the same loadings.
		estimatedCorrelations = impliedIndicatorCorrelations(impliedConstructCorrelations());
		fitStatistics = fitMeasures(impliedCorrelations, "Saturated model");
		estimatedFitStatistics = fitMeasures(estimatedCorrelations, "Estimated model");
	}

	/** Indicator correlations implied by the loadings and the given construct correlations, unit diagonal. */
	private Matrix<Construct2, Construct2> impliedIndicatorCorrelations(Matrix<Construct3, Construct3> constructs) {
		int p = indicatorCorrelations.rows();
		Matrix<Construct2, Construct2> implied = indicatorCorrelations.copy();
		for (int a = 0; a < p; a++)
			for (int b = 0; b < p; b++) {
				// The diagonal is set to 1 rather than the loading product, as in a correlation
				// matrix.
				if (a == b) {
					implied.set(a, b, 1);
					continue;
				}
				double value = 0;
				for (int j = 0; j < model.columns(); j++)
					for (int l = 0; l < model.columns(); l++)
						value += standardizedOuterLoadings.get(a, j) * constructs.get(j, l) * standardizedOuterLoadings.get(b, l);
				implied.set(a, b, value);
			}
		return implied;
	}

	/**
	 * The construct correlations the path model implies: (I - B')^-1 Psi (I - B')^-T, with Psi
	 * holding the observed correlations of the exogenous constructs and 1 - R square for each
	 * endogenous one.
	 */
	private Matrix<Construct3, Construct3> impliedConstructCorrelations() {
		int m = model.rows();
		Matrix<Construct3, Construct3> psi = new Matrix<>(model.getRowKeys(), model.getColumnKeys());
		for (int i = 0; i < m; i++)
			for (int j = 0; j < m; j++) {
				// A construct is exogenous when no path enters it. Cells between an exogenous and
				// an endogenous construct, or between two endogenous ones, are not set here.
				boolean exogenousI = model.getRowIndices(i).length == 0, exogenousJ = model.getRowIndices(j).length == 0;
				if (exogenousI && exogenousJ)
					psi.set(i, j, constructCorrelations.get(i, j));
				else if (i == j)
					psi.set(i, j, 1 - rSquares.get(i, 0));
			}
		Matrix<Construct3, Construct3> identity = new Matrix<>(model.getRowKeys(), model.getColumnKeys());
		for (int i = 0; i < m; i++)
			identity.set(i, i, 1);
		// pathCoefficients has sources in rows and targets in columns, so its transpose puts each
		// construct's incoming paths in its own row.
		Matrix<Construct3, Construct3> a = identity.subtract(pathCoefficients.transpose()).inverse();
		return a.multiply(psi).multiply(a.transpose());
	}

	private Matrix<String, String> fitMeasures(Matrix<Construct2, Construct2> implied, String column) {
		int p = indicatorCorrelations.rows();
		double squares = 0, all = 0;
		int lower = 0;
		for (int a = 0; a < p; a++)
			for (int b = 0; b < p; b++) {
				double d = indicatorCorrelations.get(a, b) - implied.get(a, b);
				all += d * d;
				// SRMR counts the lower triangle with the diagonal, p(p + 1)/2 cells (6 for p =
				// 3). d_ULS takes half the full sum, in which each off-diagonal difference appears
				// twice.
				if (b <= a) {
					squares += d * d;
					lower++;
				}
			}
		Matrix<String, String> measures = new Matrix<>(List.of("SRMR", "d_ULS", "d_G", "Chi-square", "NFI"), List.of(column));
		measures.set(0, 0, Math.sqrt(squares / lower));
		measures.set(1, 0, 0.5 * all);
		// d_G: half the sum of squared logarithms of the eigenvalues of S^-1 Sigma
		// (S^-1 Sigma has the eigenvalues of the symmetric L^-1 Sigma L^-T, S = L L', which the
		// symmetric decomposition finds where the general one may fail to converge); none for a singular S
		// or an implied matrix without eigenvalues (NaN where a consistent estimate's rho_A is negative)
		double geodesic = 0;
		try {
			org.apache.commons.math3.linear.RealMatrix lInverse = org.apache.commons.math3.linear.MatrixUtils.inverse(
					new org.apache.commons.math3.linear.CholeskyDecomposition(indicatorCorrelations.toRealMatrix(), 1e-8, 1e-12).getL());
			org.apache.commons.math3.linear.RealMatrix similar = lInverse.multiply(implied.toRealMatrix()).multiply(lInverse.transpose());
			for (double value : new org.apache.commons.math3.linear.EigenDecomposition(
					similar.add(similar.transpose()).scalarMultiply(0.5)).getRealEigenvalues())
				geodesic += Math.log(value) * Math.log(value);
		} catch (org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException
				| org.apache.commons.math3.exception.MaxCountExceededException singular) {
			// Only d_G becomes NaN; SRMR, d_ULS, chi-square and NFI are still set.
			geodesic = Double.NaN;
		}
		measures.set(2, 0, 0.5 * geodesic);
		// chi-square from the maximum likelihood discrepancy; NFI against the independence model
		double logDetS = Math.log(indicatorCorrelations.determinant());
		// When the implied matrix equals the observed one, this is log|S| + p − log|S| − p = 0, so
		// chi-square is 0 and NFI is 1. The independence model's identity matrix gives −log|S|
		// when S has a unit diagonal.
		double fit = Math.log(implied.determinant()) + trace(indicatorCorrelations.multiply(implied.inverse())) - logDetS - p;
		double nullFit = -logDetS;
		measures.set(3, 0, (sampleSize - 1) * fit);
		measures.set(4, 0, 1 - fit / nullFit);
		return measures;
	}

	private static double trace(Matrix<?, ?> m) {
		double sum = 0;
		for (double d : m.diagonal())
			sum += d;
		return sum;
	}

	/**
	 * Cross loadings, the Fornell-Larcker criterion, variance inflation factors, model selection
	 * criteria, descriptive statistics of the indicators and the minimum sample size.
	 */
	private void computeDiscriminantValidityAndCollinearity(List<Construct3> constructs) {
		List<Construct2> indicators = constructIndicatorMap.getRowKeys();
		crossLoadings = new Matrix<>(indicators, constructs);
		if (constructScores != null && dataSet != null) {
			for (int i = 0; i < indicators.size(); i++)
				for (int j = 0; j < constructs.size(); j++) {
					// A two-column matrix of the indicator's data column i and score column j is
					// built for every indicator-construct pair; its (0, 1) correlation is the
					// cross loading. Column i of dataSet is taken as the indicator in row i of
					// constructIndicatorMap.
					Matrix<Integer, Integer> pair = new Matrix<>(dataSet.rows(), 2);
					pair.setColumn(0, dataSet.getColumn(i));
					pair.setColumn(1, constructScores.getColumn(j));
					crossLoadings.set(i, j, pair.correlationMatrix(context).get(0, 1));
				}
		}
		fornellLarckerCriterion = constructCorrelations.copy();
		for (int j = 0; j < constructs.size(); j++)
			fornellLarckerCriterion.set(j, j, Math.sqrt(averageVariance.get(j, 0)));
		outerModelList = new Matrix<>(indicators, List.of("VIF"));
		for (int j = 0; j < constructs.size(); j++) {
			int[] block = constructIndicatorMap.getPredecessors(j);
			// Outer VIF is the diagonal of the inverse block correlation matrix, and a lone
			// indicator gets 1. Example: two indicators correlated 0.6 give 1 / (1 − 0.36) ≈ 1.56
			// each.
			if (block.length == 1) {
				outerModelList.set(block[0], 0, 1);
				continue;
			}
			Matrix<Construct2, Construct2> inverse = indicatorCorrelations.selectRows(block).selectColumns(block).inverse();
			for (int k = 0; k < block.length; k++)
				outerModelList.set(block[k], 0, inverse.get(k, k));
		}
		innerModelMatrix = new Matrix<>(constructs, constructs);
		modelSelectionCriteria = new Matrix<>(constructs, List.of("BIC", "AIC", "AICu", "AICc", "HQ", "HQc"));
		double n = sampleSize;
		for (int j = 0; j < constructs.size(); j++) {
			int[] predecessors = model.getRowIndices(j);
			// Every criterion starts as NaN, which is what exogenous constructs keep.
			for (int c = 0; c < 6; c++)
				modelSelectionCriteria.set(j, c, Double.NaN);
			if (predecessors.length == 0)
				continue;
			Matrix<Construct3, Construct3> inverse = constructCorrelations.selectRows(predecessors).selectColumns(predecessors).inverse();
			// Inner VIFs are stored at (predecessor, target), the layout of the path coefficients.
			for (int k = 0; k < predecessors.length; k++)
				innerModelMatrix.set(predecessors[k], j, inverse.get(k, k));
			// SSE = (1 − R²)(n − 1) on standardized scores, and pk counts the predictors plus one.
			// Example: n = 100, R² = 0.5 and two predictors give SSE 49.5 and base 100 · ln 0.495
			// ≈ −70.3. That makes BIC ≈ −70.3 + 3 · 4.61 ≈ −56.5 and AIC ≈ −64.3.
			double sse = (1 - rSquares.get(j, 0)) * (n - 1);
			double pk = predecessors.length + 1;
			double base = n * Math.log(sse / n);
			modelSelectionCriteria.set(j, 0, base + pk * Math.log(n));
			modelSelectionCriteria.set(j, 1, base + 2 * pk);
			modelSelectionCriteria.set(j, 2, n * Math.log(sse / (n - pk)) + 2 * pk);
			modelSelectionCriteria.set(j, 3, base + n * (n + pk) / (n - pk - 2));
			modelSelectionCriteria.set(j, 4, base + 2 * pk * Math.log(Math.log(n)));
			modelSelectionCriteria.set(j, 5, base + 2 * pk * Math.log(Math.log(n)) * n / (n - pk - 2));
		}
		if (rawData != null) {
			indicatorData = ModelMatrices.summarize(rawData);
			meanValues = indicatorData.selectColumns(new int[] { 0 });
		}
		// inverse square root method: the cases a 5 % test of the weakest path needs
		double weakest = Double.POSITIVE_INFINITY;
		for (int j = 0; j < model.columns(); j++)
			for (int i : model.getRowIndices(j))
				weakest = Math.min(weakest, Math.abs(pathCoefficients.get(i, j)));
		minimumSampleSize = new Matrix<>(List.of("Minimum sample size"), List.of("Cases"));
		// Example: a weakest path of 0.2 gives (2.486 / 0.2)² ≈ 154.5, rounded up to 155; a model
		// without paths gets NaN.
		minimumSampleSize.set(0, 0, Double.isInfinite(weakest) ? Double.NaN : Math.ceil(Math.pow(2.486 / weakest, 2)));
	}

	/** The intercept of each endogenous construct's regression on its unstandardized predictors. */
	private void computeIntercepts(List<Construct3> constructs) {
		intercepts = new Matrix<>(constructs, List.of("Intercept"));
		Matrix<Construct3, Construct3> paths = unstandardizedPathCoefficients != null ? unstandardizedPathCoefficients : pathCoefficients;
		for (int j = 0; j < constructs.size(); j++) {
			int[] predecessors = model.getRowIndices(j);
			if (predecessors.length == 0 || constructScores == null) {
				intercepts.set(j, 0, Double.NaN);
				continue;
			}
			// The intercept is the mean of j's scores minus each path times its predecessor's mean
			// score; scores with mean 0 give 0.
			double intercept = mean(constructScores.getColumn(j));
			for (int k : predecessors)
				intercept -= paths.get(k, j) * mean(constructScores.getColumn(k));
			intercepts.set(j, 0, intercept);
		}
	}

	private static double mean(double[] values) {
		double sum = 0;
		for (double v : values)
			sum += v;
		// An empty column gives 0 / 0, which is NaN.
		return sum / values.length;
	}
}
