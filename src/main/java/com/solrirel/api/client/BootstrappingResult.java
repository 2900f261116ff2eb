/*
 * Gathers every matrix of a GSCA bootstrapping run in one bean. Lombok generates a getter and a
 * setter per field; the producer fills the fields through the setters, and readers take them back
 * through the getters. No field has an initializer, so any matrix that was never set reads as
 * null. The fields are raw Matrix types, which the rawtypes suppression allows, so their key and
 * value types are not checked at compile time.
 */
package com.solrirel.api.client;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a GSCA bootstrapping run. For each statistic: the samples (one row per sample),
 * the summary (original, sample mean, standard deviation, t and p value), the confidence
 * intervals and the bias-corrected confidence intervals; then the t and p values and the
 * original estimates drawn on the model.
 */
@Getter
@Setter
@SuppressWarnings("rawtypes")
class BootstrappingResult implements IndicatorModel {
	/**
	 * Each statistic has the same four fields, CorrectedIntervals, Intervals, Samples and Summary,
	 * and the fields are kept in alphabetical order.
	 */
	private Matrix averageVarianceExtractedCorrectedIntervals;
	private Matrix averageVarianceExtractedIntervals;
	private Matrix averageVarianceExtractedSamples;
	private Matrix averageVarianceExtractedSummary;
	private Matrix compositeReliabilityCorrectedIntervals;
	private Matrix compositeReliabilityIntervals;
	private Matrix compositeReliabilitySamples;
	private Matrix compositeReliabilitySummary;
	private Matrix cronbachsAlphaCorrectedIntervals;
	private Matrix cronbachsAlphaIntervals;
	private Matrix cronbachsAlphaSamples;
	private Matrix cronbachsAlphaSummary;
	private Matrix fSquareCorrectedIntervals;
	private Matrix fSquareIntervals;
	private Matrix fSquareSamples;
	private Matrix fSquareSummary;
	private Matrix htmtCorrectedIntervals;
	private Matrix htmtIntervals;
	private Matrix htmtSamples;
	private Matrix htmtSummary;
	private Matrix htmtUnfilteredCorrectedIntervals;
	private Matrix htmtUnfilteredIntervals;
	private Matrix htmtUnfilteredSamples;
	private Matrix htmtUnfilteredSummary;
	private Matrix indirectEffectsCorrectedIntervals;
	private Matrix indirectEffectsIntervals;
	private Matrix indirectEffectsSamples;
	private Matrix indirectEffectsSummary;
	/**
	 * This and the next two fields break the four-field pattern: the inner model's coefficients
	 * with their p and t values.
	 */
	private Matrix innerModelCoefficients;
	private Matrix innerModelPValues;
	private Matrix innerModelTValues;
	private Matrix innerWeightsCorrectedIntervals;
	private Matrix innerWeightsIntervals;
	private Matrix innerWeightsSamples;
	private Matrix innerWeightsSummary;
	private Matrix outerLoadingsCorrectedIntervals;
	private Matrix outerLoadingsIntervals;
	private Matrix outerLoadingsSamples;
	private Matrix outerLoadingsSummary;
	/**
	 * The outer model's p and t values sit beside outerModelValues, again outside the four-field
	 * pattern.
	 */
	private Matrix outerModelPValues;
	private Matrix outerModelTValues;
	private Matrix outerModelValues;
	private Matrix outerWeightsCorrectedIntervals;
	private Matrix outerWeightsIntervals;
	private Matrix outerWeightsSamples;
	private Matrix outerWeightsSummary;
	private Matrix rSquareAdjustedCorrectedIntervals;
	private Matrix rSquareAdjustedIntervals;
	private Matrix rSquareAdjustedSamples;
	private Matrix rSquareAdjustedSummary;
	private Matrix rSquareCorrectedIntervals;
	private Matrix rSquareIntervals;
	private Matrix rSquareSamples;
	private Matrix rSquareSummary;
	private Matrix totalEffectsCorrectedIntervals;
	private Matrix totalEffectsIntervals;
	private Matrix totalEffectsSamples;
	private Matrix totalEffectsSummary;
}
