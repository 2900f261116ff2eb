/*
 * Collects every table of a bootstrapping run in one mutable bean. Lombok generates a getter and a
 * setter for each field, and the raw Matrix and BootstrapResult types are why the rawtypes warning
 * is suppressed. Most statistics follow one pattern of five fields: Original for the estimate,
 * Mean and StdDev over the samples, ConfidenceIntervals, and a BootstrapResult named Samples. The
 * class holds no logic and checks nothing, so any field that was never set stays null and readers
 * must expect that.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a bootstrapping run: for each statistic of the model its original value, the
 * bootstrap tables (mean, standard deviation, t and p values, confidence intervals) and the
 * recorded samples.
 */
@Getter
@Setter
@SuppressWarnings("rawtypes")
public class BootstrapStatistics implements IndicatorModel {
	/**
	 * Kept beside the statistic tables; it has no Mean, StdDev or Samples siblings.
	 */
	private WeightingModelReport algorithmData;
	/**
	 * Average variance extracted comes twice: these five fields, and a Raw set below with the same
	 * five roles.
	 */
	private Matrix averageVarianceExtractedConfidenceIntervals;
	private Matrix averageVarianceExtractedMean;
	private Matrix averageVarianceExtractedOriginal;
	private Matrix averageVarianceExtractedRawConfidenceIntervals;
	private Matrix averageVarianceExtractedRawMean;
	private Matrix averageVarianceExtractedRawOriginal;
	private BootstrapResult averageVarianceExtractedRawSamples;
	private Matrix averageVarianceExtractedRawStdDev;
	private BootstrapResult averageVarianceExtractedSamples;
	private Matrix averageVarianceExtractedStdDev;
	/**
	 * rho_A and rho_C below each keep the full five-field pattern.
	 */
	private Matrix compositeReliabilityRhoAConfidenceIntervals;
	private Matrix compositeReliabilityRhoAMean;
	private Matrix compositeReliabilityRhoAOriginal;
	private BootstrapResult compositeReliabilityRhoASamples;
	private Matrix compositeReliabilityRhoAStdDev;
	private Matrix compositeReliabilityRhoCConfidenceIntervals;
	private Matrix compositeReliabilityRhoCMean;
	private Matrix compositeReliabilityRhoCOriginal;
	private BootstrapResult compositeReliabilityRhoCSamples;
	private Matrix compositeReliabilityRhoCStdDev;
	/**
	 * Conditional direct and indirect effects follow the five-field pattern, one set each.
	 */
	private Matrix conditionalDirectEffectsConfidenceIntervals;
	private Matrix conditionalDirectEffectsMean;
	private Matrix conditionalDirectEffectsOriginal;
	private BootstrapResult conditionalDirectEffectsSamples;
	private Matrix conditionalDirectEffectsStdDev;
	private Matrix conditionalIndirectEffectsConfidenceIntervals;
	private Matrix conditionalIndirectEffectsMean;
	private Matrix conditionalIndirectEffectsOriginal;
	private BootstrapResult conditionalIndirectEffectsSamples;
	private Matrix conditionalIndirectEffectsStdDev;
	/**
	 * A single table with no statistic or sample siblings.
	 */
	private Matrix covarianceMerged;
	private Matrix cronbachsAlphaConfidenceIntervals;
	private Matrix cronbachsAlphaMean;
	private Matrix cronbachsAlphaOriginal;
	private BootstrapResult cronbachsAlphaSamples;
	private Matrix cronbachsAlphaStdDev;
	private Matrix fSquareConfidenceIntervals;
	private Matrix fSquareMean;
	private Matrix fSquareOriginal;
	private BootstrapResult fSquareSamples;
	private Matrix fSquareStdDev;
	/**
	 * HTMT has no Samples field; the Pairs fields are a second set of four tables: original, mean,
	 * standard deviation and intervals.
	 */
	private Matrix htmtCriterionConfidenceIntervals;
	private Matrix htmtCriterionMean;
	private Matrix htmtCriterionOriginal;
	private Matrix htmtCriterionPairsConfidenceIntervals;
	private Matrix htmtCriterionPairsMean;
	private Matrix htmtCriterionPairsOriginal;
	private Matrix htmtCriterionPairsStdDev;
	private Matrix htmtCriterionStdDev;
	private Matrix indirectEffectsConfidenceIntervals;
	private Matrix indirectEffectsMean;
	private Matrix indirectEffectsOriginal;
	private BootstrapResult indirectEffectsSamples;
	private Matrix indirectEffectsStdDev;
	/**
	 * Path coefficients have the five-field pattern plus Summary, TestValues, WithLabels and the t
	 * values below.
	 */
	private Matrix innerWeightsConfidenceIntervals;
	private Matrix innerWeightsMean;
	private Matrix innerWeightsOriginal;
	private BootstrapResult innerWeightsSamples;
	private Matrix innerWeightsStdDev;
	private Matrix innerWeightsSummary;
	private Matrix innerWeightsTestValues;
	private Matrix innerWeightsWithLabels;
	/** t values of the path coefficients, |estimate| / bootstrap standard deviation. */
	private Matrix innerWeightsTValues;
	/** Intercepts of the endogenous constructs: samples, statistics and intervals (unstandardized data only). */
	private Matrix interceptsOriginal;
	/**
	 * Like the HTMT tables, the intercepts have no Samples field.
	 */
	private Matrix interceptsMean;
	private Matrix interceptsStdDev;
	private Matrix interceptsConfidenceIntervals;
	/**
	 * A single table that belongs to no five-field set.
	 */
	private Matrix mergedStatisticsMatrix;
	/** t values of the outer model: weights where the construct indicator map selects, else loadings. */
	private Matrix outerModelTValues;
	/**
	 * Outer loadings and outer weights each have the full five fields; the t values above draw on
	 * both.
	 */
	private Matrix outerLoadingsConfidenceIntervals;
	private Matrix outerLoadingsMean;
	private Matrix outerLoadingsOriginal;
	private BootstrapResult outerLoadingsSamples;
	private Matrix outerLoadingsStdDev;
	private Matrix outerWeightsConfidenceIntervals;
	private Matrix outerWeightsMean;
	private Matrix outerWeightsOriginal;
	private BootstrapResult outerWeightsSamples;
	private Matrix outerWeightsStdDev;
	/**
	 * Adjusted R square and R square each carry the full five fields.
	 */
	private Matrix rSquareAdjustedConfidenceIntervals;
	private Matrix rSquareAdjustedMean;
	private Matrix rSquareAdjustedOriginal;
	private BootstrapResult rSquareAdjustedSamples;
	private Matrix rSquareAdjustedStdDev;
	private Matrix rSquareConfidenceIntervals;
	private Matrix rSquareMean;
	private Matrix rSquareOriginal;
	private BootstrapResult rSquareSamples;
	private Matrix rSquareStdDev;
	/**
	 * A single table with no statistic siblings.
	 */
	private Matrix settingsTable;
	private Matrix specificIndirectEffectsConfidenceIntervals;
	private Matrix specificIndirectEffectsMean;
	private Matrix specificIndirectEffectsOriginal;
	private BootstrapResult specificIndirectEffectsSamples;
	private Matrix specificIndirectEffectsStdDev;
	/**
	 * SRMR and both ULS sets keep only original, mean and standard deviation: no intervals and no
	 * samples.
	 */
	private Matrix srmrMean;
	private Matrix srmrOriginal;
	private Matrix srmrStdDev;
	private Matrix totalEffectsConfidenceIntervals;
	private Matrix totalEffectsMean;
	private Matrix totalEffectsOriginal;
	private BootstrapResult totalEffectsSamples;
	private Matrix totalEffectsStdDev;
	/**
	 * Two ULS sets, the plain one and Second, each made of three tables.
	 */
	private Matrix ulsMean;
	private Matrix ulsOriginal;
	private Matrix ulsSecondMean;
	private Matrix ulsSecondOriginal;
	private Matrix ulsSecondStdDev;
	private Matrix ulsStdDev;
}
