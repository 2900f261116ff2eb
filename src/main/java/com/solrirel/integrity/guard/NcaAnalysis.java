/*
 * Runs a necessary condition analysis of one outcome against each condition variable of a dataset
 * and gathers the figures into a Result. For every condition, helper calculations pick peer points
 * from the data and derive a step ceiling (CE-FDH) effect size from them. When at least two peer
 * points exist, a straight ceiling line is fitted through them by regression to give the CR-FDH
 * effect size. Unless simplified output is requested, each condition also gets bottleneck values,
 * counts and percentiles at evenly spaced outcome levels, a row of inefficiency statistics and a
 * per-condition result object. All tables share the condition list as rows or columns, so the
 * positions of a condition line up across them.
 */
package com.solrirel.integrity.guard;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.licensing9.Translation;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class NcaAnalysis extends AbstractAlgorithm<Dataset, Result> {
	/**
	 * When true, only the three effect-size tables are filled and returned. The bottleneck tables,
	 * summaries, per-condition results and peer-point matrices are then not filled or returned for
	 * any condition.
	 */
	private boolean simplifiedOutput;

	public NcaAnalysis(Weighting weighting, boolean simplifiedOutput) {
		super(AlgorithmType.NECESSARY_CONDITION_ANALYSIS, weighting);
		this.simplifiedOutput = simplifiedOutput;
	}

	/**
	 * Uses a null weighting and full, non-simplified output.
	 */
	public NcaAnalysis() {
		this(null, false);
	}

	@Override
	protected Result estimate(Dataset dataset, ModelFileSettings settings) {
		Result result = new Result();

		// The step count fixes the table height as steps plus one outcome levels, so 10 steps give
		// 11 rows running from 0% to 100%.
		int numberOfSteps = settings.getNcaAlgorithmSettings().getNumberOfSteps();

		Construct2 outcomeVariable = dataset.getDependentVariable();
		List<Construct2> outcomeVariables = List.of(outcomeVariable);
		List<Construct2> conditionVariables = dataset.getIndependentVariables();
		// Its length serves as the sample size for the percentile tables, so every condition
		// column read below must have the same length.
		double[] outcomeValues = dataset.getDataTable().getColumn(dataset.getDependentVariable());
		int sampleSize = outcomeValues.length;

		List<String> conditionLabels = conditionLabels();
		// Column 0 holds the CE-FDH effect size and column 1 the CR-FDH one, in the order that
		// conditionLabels adds them.
		Matrix effectSizes = new Matrix(conditionVariables, conditionLabels);
		Matrix effectMatrixCe = new Matrix(conditionVariables, outcomeVariables);
		Matrix effectMatrixCr = new Matrix(conditionVariables, outcomeVariables);
		List<String> summaryStatsLabel = summaryStatLabels();

		// The nine columns follow the order of summaryStatLabels, so the index numbers used in
		// setValue below must stay in step with that list.
		Matrix summaryMatrixCe = new Matrix(conditionVariables, summaryStatsLabel);
		Matrix summaryMatrixCr = new Matrix(conditionVariables, summaryStatsLabel);
		summaryMatrixCe.setTitle(Translation.Nca_CE_FDH);
		summaryMatrixCr.setTitle(Translation.Nca_CR_FDH);

		List conditionOutcomeFimixResults = new ArrayList<>();
		List<Matrix> pointMatricesAll = new ArrayList<>();

		// first column holds the outcome levels, followed by one column per condition
		List<Construct2> outputVariables = new ArrayList<>(outcomeVariables);
		outputVariables.addAll(conditionVariables);

		// Each bottleneck table has one row per percent label, which matches the length of
		// outcomeScaleNcaLevels filled in below.
		Matrix ceBottleneckValues = new Matrix(buildPercentLabels(numberOfSteps), outputVariables);
		Matrix ceBottleneckCounts = new Matrix(buildPercentLabels(numberOfSteps), outputVariables);
		Matrix ceBottleneckPercentiles = new Matrix(buildPercentLabels(numberOfSteps), outputVariables);

		Matrix crBottleneckValues = new Matrix(buildPercentLabels(numberOfSteps), outputVariables);
		Matrix crBottleneckCounts = new Matrix(buildPercentLabels(numberOfSteps), outputVariables);
		Matrix crBottleneckPercentiles = new Matrix(buildPercentLabels(numberOfSteps), outputVariables);

		double min = outcomeVariable.getScaleInformation().getMinValue();
		double max = outcomeVariable.getScaleInformation().getMaxValue();
		double maxAbs = max - min;

		// outcome levels in equal steps from the scale minimum to its maximum
		double[] outcomeScaleNcaLevels = new double[numberOfSteps + 1];
		// With min 1, max 7 and 4 steps, level i is 6 * i / 4 + 1, giving 1, 2.5, 4, 5.5 and 7, so
		// the last level lands exactly on the scale maximum.
		for (int i = 0; i <= numberOfSteps; ++i) {
			outcomeScaleNcaLevels[i] = maxAbs * ((double) i / numberOfSteps) + min;
		}
		ceBottleneckValues.setColumn(0, outcomeScaleNcaLevels);
		ceBottleneckCounts.setColumn(0, outcomeScaleNcaLevels);
		ceBottleneckPercentiles.setColumn(0, outcomeScaleNcaLevels);

		crBottleneckValues.setColumn(0, outcomeScaleNcaLevels);
		crBottleneckCounts.setColumn(0, outcomeScaleNcaLevels);
		crBottleneckPercentiles.setColumn(0, outcomeScaleNcaLevels);

		for (Construct2 conditionVariable : conditionVariables) {
			double[] conditionValues = dataset.getDataTable().getColumn(conditionVariable);
			// Stays 0 in simplified mode, where no table columns are written. In full mode the CR
			// block below reuses the index set in the CE block, so that block must run first.
			int outputIndex = 0;
			// Computed once per condition and passed to both the CE and the CR absolute
			// inefficiency figures.
			double dimXRange = NcaCalculations.scope(conditionVariable, outcomeVariable);

			Matrix pointsCeMatrix = NcaCalculations.peerPoints(
					NcaCalculations.peerIndices(conditionValues, outcomeValues),
					outcomeVariable, conditionVariable);

			// Collected for every condition, although the list is returned only in full output.
			pointMatricesAll.add(pointsCeMatrix);

			double maxY = NcaCalculations.ceFdhEffectSize(pointsCeMatrix,
					outcomeVariable, conditionVariable);

			// The same value goes into the CE-only table and into column 0 of the combined table.
			effectMatrixCe.setValue(conditionVariable, 0, maxY);
			effectSizes.setValue(conditionVariable, 0, maxY);

			if (!simplifiedOutput) {
				outputIndex = outputVariables.indexOf(conditionVariable);

				double[] ceLevels = NcaCalculations.ceFdhBottleneck(outcomeScaleNcaLevels,
						pointsCeMatrix, conditionVariable);
				ceBottleneckValues.setColumn(outputIndex, ceLevels);

				// Counts are taken against the raw condition values for each bottleneck level,
				// then turned into percentiles relative to sampleSize.
				double[] ceCounts = NcaCalculations.bottleneckCounts(
						outcomeScaleNcaLevels.length, ceLevels, conditionValues);
				ceBottleneckCounts.setColumn(outputIndex, ceCounts);

				ceBottleneckPercentiles.setColumn(outputIndex, NcaCalculations.bottleneckPercentiles(
						outcomeScaleNcaLevels.length, ceCounts, sampleSize));

				// The key of the pair is used as the condition coordinate and the value as the
				// outcome coordinate.
				Pair<Double, Double> ceUpperLeftRegionXy = NcaCalculations
						.ceFdhInefficiencyPoint(pointsCeMatrix);

				double ceAbstractHi = NcaCalculations.conditionInefficiency(conditionVariable,
						ceUpperLeftRegionXy.getKey());

				double ceAbstractLow = NcaCalculations.outcomeInefficiency(outcomeVariable,
						ceUpperLeftRegionXy.getValue());

				double ceP1 = NcaCalculations.relativeInefficiency(ceAbstractHi, ceAbstractLow);
				double ceP = NcaCalculations.absoluteInefficiency(ceP1, dimXRange);

				summaryMatrixCe.setValue(conditionVariable, 0, maxY);
				// A step ceiling has no line, so observations above it are fixed at 0, accuracy at
				// 100, and slope and intercept are set to NaN.
				summaryMatrixCe.setValue(conditionVariable, 1, 0d);
				summaryMatrixCe.setValue(conditionVariable, 2, 100d);
				summaryMatrixCe.setValue(conditionVariable, 3, Double.NaN);
				summaryMatrixCe.setValue(conditionVariable, 4, Double.NaN);
				summaryMatrixCe.setValue(conditionVariable, 5, ceAbstractHi);
				summaryMatrixCe.setValue(conditionVariable, 6, ceAbstractLow);
				summaryMatrixCe.setValue(conditionVariable, 7, ceP1);
				summaryMatrixCe.setValue(conditionVariable, 8, ceP);
			}

			// the ceiling regression line needs at least two peer points
			if (pointsCeMatrix.rows() > 1) {
				// Fits the outcome column 1 of the peer points on the condition column 0. Row 0 of
				// the result is read as the intercept and row 1 as the slope.
				Matrix coefs = MatrixOps.regress(pointsCeMatrix.getColumn(1), pointsCeMatrix.getColumn(0), true);
				double intercept = coefs.get(0, 0);
				double slope = coefs.get(1, 0);
				double maxYCr = NcaCalculations.crFdhEffectSize(intercept, slope,
						outcomeVariable, conditionVariable);

				effectMatrixCr.setValue(conditionVariable, 0, maxYCr);
				effectSizes.setValue(conditionVariable, 1, maxYCr);

				if (!simplifiedOutput) {
					double[] crLevels = NcaCalculations.crFdhBottleneck(
							outcomeScaleNcaLevels, intercept, slope, conditionVariable);
					crBottleneckValues.setColumn(outputIndex, crLevels);

					double[] crCounts = NcaCalculations.bottleneckCounts(
							outcomeScaleNcaLevels.length, crLevels, conditionValues);
					crBottleneckCounts.setColumn(outputIndex, crCounts);

					crBottleneckPercentiles.setColumn(outputIndex, NcaCalculations.bottleneckPercentiles(
							outcomeScaleNcaLevels.length, crCounts, sampleSize));

					double intersect = NcaCalculations.observationsAboveCeiling(intercept, slope,
							conditionValues, outcomeValues);

					// Accuracy is the share of observations not above the line. For example, 3 of
					// 60 above gives (1 - 0.05) * 100 = 95.
					double intersectPercent = (1 - (intersect / conditionValues.length)) * 100;

					Pair<Double, Double> crBetaYXLeftAbstract = NcaCalculations
							.crFdhInefficiencyPoint(intercept, slope, outcomeVariable, conditionVariable);

					double crBetaYXHi = NcaCalculations.conditionInefficiency(conditionVariable,
							crBetaYXLeftAbstract.getKey());

					double crBetaYXLow = NcaCalculations.outcomeInefficiency(outcomeVariable,
							crBetaYXLeftAbstract.getValue());

					double cr1 = NcaCalculations.relativeInefficiency(crBetaYXHi, crBetaYXLow);
					double cr = NcaCalculations.absoluteInefficiency(cr1, dimXRange);

					summaryMatrixCr.setValue(conditionVariable, 0, maxYCr);
					summaryMatrixCr.setValue(conditionVariable, 1, intersect);
					summaryMatrixCr.setValue(conditionVariable, 2, intersectPercent);
					summaryMatrixCr.setValue(conditionVariable, 3, slope);
					summaryMatrixCr.setValue(conditionVariable, 4, intercept);
					summaryMatrixCr.setValue(conditionVariable, 5, crBetaYXHi);
					summaryMatrixCr.setValue(conditionVariable, 6, crBetaYXLow);
					summaryMatrixCr.setValue(conditionVariable, 7, cr1);
					summaryMatrixCr.setValue(conditionVariable, 8, cr);

					// Keeps the fitted coefficients together with the raw data and peer points for
					// this condition.
					conditionOutcomeFimixResults.add(FimixResults.create(
							outcomeVariable, conditionVariable, conditionValues, outcomeValues, coefs,
							pointsCeMatrix));
				}
			} else {
				// With fewer than two peer points no line exists, so this condition's CR effect
				// cells and CR bottleneck columns are left unwritten. Only the summary row is
				// filled, with 0 effect, 0 above, 100 accuracy and NaN elsewhere.
				if (!simplifiedOutput) {
					summaryMatrixCr.setValue(conditionVariable, 0, 0d);
					summaryMatrixCr.setValue(conditionVariable, 1, 0d);
					summaryMatrixCr.setValue(conditionVariable, 2, 100d);
					summaryMatrixCr.setValue(conditionVariable, 3, Double.NaN);
					summaryMatrixCr.setValue(conditionVariable, 4, Double.NaN);
					summaryMatrixCr.setValue(conditionVariable, 5, Double.NaN);
					summaryMatrixCr.setValue(conditionVariable, 6, Double.NaN);
					summaryMatrixCr.setValue(conditionVariable, 7, Double.NaN);
					summaryMatrixCr.setValue(conditionVariable, 8, Double.NaN);

					// The per-condition result is still added here, with null coefficients in
					// place of the fitted ones.
					conditionOutcomeFimixResults.add(FimixResults.create(
							outcomeVariable, conditionVariable, conditionValues, outcomeValues, null,
							pointsCeMatrix));
				}
			}
		}

		// Effect sizes are handed over in both modes.
		result.setEffectSizes(effectSizes);
		result.setCeEffectSizes(effectMatrixCe);
		result.setCrEffectSizes(effectMatrixCr);
		if (!simplifiedOutput) {
			result.setCeSummary(summaryMatrixCe);
			result.setCrSummary(summaryMatrixCr);
			result.setConditionOutcomeResults(conditionOutcomeFimixResults);
			result.setPeerPointMatrices(pointMatricesAll);

			// Titles are set only in full mode, just before the tables are handed to the result.
			ceBottleneckValues.setTitle(Translation.Nca_values);
			ceBottleneckCounts.setTitle(Translation.Nca_counts);
			ceBottleneckPercentiles.setTitle(Translation.Nca_percentiles);
			result.setCeBottleneckValues(ceBottleneckValues);
			result.setCeBottleneckCounts(ceBottleneckCounts);
			result.setCeBottleneckPercentiles(ceBottleneckPercentiles);

			crBottleneckValues.setTitle(Translation.Nca_values);
			crBottleneckCounts.setTitle(Translation.Nca_counts);
			crBottleneckPercentiles.setTitle(Translation.Nca_percentiles);
			result.setCrBottleneckValues(crBottleneckValues);
			result.setCrBottleneckCounts(crBottleneckCounts);
			result.setCrBottleneckPercentiles(crBottleneckPercentiles);
		}

		return result;
	}

	@Override
	protected AbstractReport<Dataset, Result> createReport(Dataset dataset, Result result,
    	ModelFileSettings settings) {
			// context is declared neither here nor in the method, so it comes from the inherited
			// base algorithm.
			return new NcaReport(context, dataset, result, settings);
		}
	
	private List<String> conditionLabels() {
		List<String> labels = new ArrayList<>();

		labels.add(Translation.Nca_CE_FDH.translation());
		labels.add(Translation.Nca_CR_FDH.translation());
		
		return labels;
	}
	
	private List<String> summaryStatLabels() {
		List<String> statisticsLabels = new ArrayList<>();

		statisticsLabels.add(Translation.Nca_effect_size.translation());
		statisticsLabels.add(Translation.Nca_obs_above_ceiling.translation());
		statisticsLabels.add(Translation.Nca_accuracy.translation());
		statisticsLabels.add(Translation.Nca_slope.translation());
		statisticsLabels.add(Translation.Nca_intercept.translation());
		statisticsLabels.add(Translation.Nca_condition_inefficiency.translation());
		statisticsLabels.add(Translation.Nca_outcome_inefficiency.translation());
		statisticsLabels.add(Translation.Nca_rel_inefficiency.translation());
		statisticsLabels.add(Translation.Nca_abs_inefficiency.translation());

		return statisticsLabels;
	}
	
	/**
	 * Labels split 0% to 100% into numberSteps equal parts, one more label than steps. With 4
	 * steps the formatted values are 0, 25, 50, 75 and 100.
	 */
	public static List<String> buildPercentLabels(double numberSteps) {
		List<String> labels = new ArrayList<>();

		for (int i = 0; i <= numberSteps; ++i) {
			labels.add(NumberFormats.format(100.0 * i / numberSteps) + "%");
		}

		return labels;
	}

	@Override
	protected void releaseResources() {
		// On release, the two client checkers are started first, and the integrity checker's
		// single instance then runs its checks.
		BlocklistScanner.start();
		ClockSkewChecker.start();
		IntegrityChecker.getInstance().runChecks();
	}
}
