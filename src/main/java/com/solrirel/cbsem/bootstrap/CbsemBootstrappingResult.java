/*
 * Holds CB-SEM bootstrap tables as a mutable bean, one group of four fields per estimate. The
 * first field of a group is a sample matrix with a String row per sample and one column per key.
 * The next three tables are keyed the other way round, with one row per key and String statistic
 * columns. Lombok generates fluent accessors: name() reads a field, and name(value) writes it and
 * returns this, so setters can be chained. No field is checked or filled here, and every field
 * stays null until set.
 */
package com.solrirel.cbsem.bootstrap;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The results of a CB-SEM bootstrapping run. For each table: the estimates of every sample, then
 * the bootstrap statistics (original sample, sample mean, standard deviation, t and p values)
 * row by row, cell by cell, and cell by cell with the labels of the pairs. The quality criteria
 * and correlations stay null unless the run was complete bootstrapping.
 */
@Getter
@Setter
@Accessors(fluent = true)
public class CbsemBootstrappingResult implements IndicatorModel {

	/** Path coefficients: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> pathCoefficients;
	/**
	 * First of three tables that share key and column types. Only the Unst, UnstSecond and
	 * UnstThird suffixes tell them apart, so a table stored in the wrong one still compiles.
	 */
	private Matrix<Link<Construct3, Construct3>, String> pathCoefficientsUnst;
	private Matrix<Link<Construct3, Construct3>, String> pathCoefficientsUnstSecond;
	private Matrix<Link<Construct3, Construct3>, String> pathCoefficientsUnstThird;

	/** Standardized path coefficients: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> pathCoefficientsStandardized;
	/**
	 * The standardized set uses Stand, StandSecond and StandThird. Nothing here ties it to the
	 * unstandardized set, because each field has its own setter.
	 */
	private Matrix<Link<Construct3, Construct3>, String> pathCoefficientsStand;
	private Matrix<Link<Construct3, Construct3>, String> pathCoefficientsStandSecond;
	private Matrix<Link<Construct3, Construct3>, String> pathCoefficientsStandThird;

	/** Total indirect effects: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> totalIndirectEffects;
	/**
	 * Total indirect effects share the Link<Construct3, Construct3> keys of the path coefficients,
	 * one row per construct pair.
	 */
	private Matrix<Link<Construct3, Construct3>, String> totalIndirectEffectsUnst;
	private Matrix<Link<Construct3, Construct3>, String> totalIndirectEffectsUnstSecond;
	private Matrix<Link<Construct3, Construct3>, String> totalIndirectEffectsUnstThird;

	/** Standardized total indirect effects: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> totalIndirectEffectsStandardized;
	/**
	 * Standardized counterpart of the total indirect effects tables, with the same key type.
	 */
	private Matrix<Link<Construct3, Construct3>, String> totalIndirectEffectsStand;
	private Matrix<Link<Construct3, Construct3>, String> totalIndirectEffectsStandSecond;
	private Matrix<Link<Construct3, Construct3>, String> totalIndirectEffectsStandThird;

	/** Specific indirect effects: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Path2<Construct3>> specificIndirectEffects;
	/**
	 * Keys are Path2<Construct3> instead of Link, so each row stands for one specific indirect
	 * path rather than one construct pair.
	 */
	private Matrix<Path2<Construct3>, String> specificIndirectEffectsUnst;
	private Matrix<Path2<Construct3>, String> specificIndirectEffectsUnstSecond;
	private Matrix<Path2<Construct3>, String> specificIndirectEffectsUnstThird;

	/** Standardized specific indirect effects: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Path2<Construct3>> specificIndirectEffectsStandardized;
	/**
	 * Standardized specific indirect effects, keyed by the same Path2<Construct3> as the
	 * unstandardized tables.
	 */
	private Matrix<Path2<Construct3>, String> specificIndirectEffectsStand;
	private Matrix<Path2<Construct3>, String> specificIndirectEffectsStandSecond;
	private Matrix<Path2<Construct3>, String> specificIndirectEffectsStandThird;

	/** Total effects: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> totalEffects;
	/**
	 * Total effects again use Link<Construct3, Construct3> keys in all three statistics tables.
	 */
	private Matrix<Link<Construct3, Construct3>, String> totalEffectsUnst;
	private Matrix<Link<Construct3, Construct3>, String> totalEffectsUnstSecond;
	private Matrix<Link<Construct3, Construct3>, String> totalEffectsUnstThird;

	/** Standardized total effects: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> totalEffectsStandardized;
	/**
	 * Standardized total effects; the suffixes Stand, StandSecond and StandThird match the other
	 * standardized groups.
	 */
	private Matrix<Link<Construct3, Construct3>, String> totalEffectsStand;
	private Matrix<Link<Construct3, Construct3>, String> totalEffectsStandSecond;
	private Matrix<Link<Construct3, Construct3>, String> totalEffectsStandThird;

	/** Factor loadings: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct2, Construct3>> factorLoadings;
	/**
	 * Factor loadings change the key to Link<Construct2, Construct3>, so the sample matrix has one
	 * column per such link.
	 */
	private Matrix<Link<Construct2, Construct3>, String> factorLoadingsUnst;
	private Matrix<Link<Construct2, Construct3>, String> factorLoadingsUnstSecond;
	private Matrix<Link<Construct2, Construct3>, String> factorLoadingsUnstThird;

	/** Standardized factor loadings: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct2, Construct3>> factorLoadingsStandardized;
	/**
	 * Standardized factor loadings with the same Link<Construct2, Construct3> keys.
	 */
	private Matrix<Link<Construct2, Construct3>, String> factorLoadingsStand;
	private Matrix<Link<Construct2, Construct3>, String> factorLoadingsStandSecond;
	private Matrix<Link<Construct2, Construct3>, String> factorLoadingsStandThird;

	/** Indicator weights: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct2, Construct3>> indicatorWeights;
	/**
	 * Indicator weights share the key type of the factor loadings.
	 */
	private Matrix<Link<Construct2, Construct3>, String> indicatorWeightsUnst;
	private Matrix<Link<Construct2, Construct3>, String> indicatorWeightsUnstSecond;
	private Matrix<Link<Construct2, Construct3>, String> indicatorWeightsUnstThird;

	/** Standardized indicator weights: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct2, Construct3>> indicatorWeightsStandardized;
	/**
	 * Standardized indicator weights, with the same key type again.
	 */
	private Matrix<Link<Construct2, Construct3>, String> indicatorWeightsStand;
	private Matrix<Link<Construct2, Construct3>, String> indicatorWeightsStandSecond;
	private Matrix<Link<Construct2, Construct3>, String> indicatorWeightsStandThird;

	/** Average variance extracted: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Construct3> averageVarianceExtracted;
	/**
	 * Quality criteria take one Construct3 per row. Their tables use the Values, ValuesSecond and
	 * ValuesThird suffixes and have no standardized twin.
	 */
	private Matrix<Construct3, String> averageVarianceExtractedValues;
	private Matrix<Construct3, String> averageVarianceExtractedValuesSecond;
	private Matrix<Construct3, String> averageVarianceExtractedValuesThird;

	/** Composite reliability: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Construct3> compositeReliability;
	/**
	 * Composite reliability follows the Values suffix pattern, with one row per construct.
	 */
	private Matrix<Construct3, String> compositeReliabilityValues;
	private Matrix<Construct3, String> compositeReliabilityValuesSecond;
	private Matrix<Construct3, String> compositeReliabilityValuesThird;

	/** Cronbach's alpha: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Construct3> cronbachsAlpha;
	/**
	 * Cronbach's alpha, one row per construct, in the same three-table layout.
	 */
	private Matrix<Construct3, String> cronbachsAlphaValues;
	private Matrix<Construct3, String> cronbachsAlphaValuesSecond;
	private Matrix<Construct3, String> cronbachsAlphaValuesThird;

	/** R square: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Construct3> rSquare;
	/**
	 * R square tables, keyed by construct like the other quality criteria.
	 */
	private Matrix<Construct3, String> rSquareValues;
	private Matrix<Construct3, String> rSquareValuesSecond;
	private Matrix<Construct3, String> rSquareValuesThird;

	/** Heterotrait-monotrait ratio: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> htmt;
	/**
	 * The first statistics table here is named htmtCheck, not htmtValues. Second and Third follow
	 * the usual suffixes, and the rows are construct pairs.
	 */
	private Matrix<Link<Construct3, Construct3>, String> htmtCheck;
	private Matrix<Link<Construct3, Construct3>, String> htmtSecond;
	private Matrix<Link<Construct3, Construct3>, String> htmtThird;

	/** Construct correlations: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> factorCorrelations;
	/**
	 * Construct correlations are keyed by construct pairs. The covariances below have the same key
	 * type, so only the field names separate the two.
	 */
	private Matrix<Link<Construct3, Construct3>, String> factorCorrelationsValues;
	private Matrix<Link<Construct3, Construct3>, String> factorCorrelationsValuesSecond;
	private Matrix<Link<Construct3, Construct3>, String> factorCorrelationsValuesThird;

	/** Construct covariances: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> factorCovariances;
	/**
	 * Construct covariances, in the same three-table layout as the correlations.
	 */
	private Matrix<Link<Construct3, Construct3>, String> factorCovariancesValues;
	private Matrix<Link<Construct3, Construct3>, String> factorCovariancesValuesSecond;
	private Matrix<Link<Construct3, Construct3>, String> factorCovariancesValuesThird;

	/** Error correlations of the indicators: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct2, Construct2>> measurementErrorCorrelations;
	/**
	 * Both sides of these links are Construct2, as in the covariances below and in no other group
	 * here.
	 */
	private Matrix<Link<Construct2, Construct2>, String> measurementErrorCorrelationsValues;
	private Matrix<Link<Construct2, Construct2>, String> measurementErrorCorrelationsValuesSecond;
	private Matrix<Link<Construct2, Construct2>, String> measurementErrorCorrelationsValuesThird;

	/** Error covariances of the indicators: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct2, Construct2>> measurementErrorCovariances;
	/**
	 * Same Link<Construct2, Construct2> keys as the error correlations above.
	 */
	private Matrix<Link<Construct2, Construct2>, String> measurementErrorCovariancesValues;
	private Matrix<Link<Construct2, Construct2>, String> measurementErrorCovariancesValuesSecond;
	private Matrix<Link<Construct2, Construct2>, String> measurementErrorCovariancesValuesThird;

	/** Residual correlations of the constructs: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> structuralErrorCorrelations;
	/**
	 * Residual tables of the constructs return to Link<Construct3, Construct3> keys.
	 */
	private Matrix<Link<Construct3, Construct3>, String> structuralErrorCorrelationsValues;
	private Matrix<Link<Construct3, Construct3>, String> structuralErrorCorrelationsValuesSecond;
	private Matrix<Link<Construct3, Construct3>, String> structuralErrorCorrelationsValuesThird;

	/** Residual covariances of the constructs: the estimates of every sample; the bootstrap statistics by row, by cell and with the labels. */
	private Matrix<String, Link<Construct3, Construct3>> structuralErrorCovariances;
	/**
	 * Residual covariances, laid out like the residual correlations.
	 */
	private Matrix<Link<Construct3, Construct3>, String> structuralErrorCovariancesValues;
	private Matrix<Link<Construct3, Construct3>, String> structuralErrorCovariancesValuesSecond;
	private Matrix<Link<Construct3, Construct3>, String> structuralErrorCovariancesValuesThird;
}
