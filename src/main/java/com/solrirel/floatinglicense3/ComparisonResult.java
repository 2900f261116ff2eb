/*
 * A mutable holder with Lombok getters and setters for every field; it computes nothing and only
 * carries what a cross validation fills in.
 */
package com.solrirel.floatinglicense3;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a PLS predict cross validation ({@link PlsCrossValidation}): the predictions and
 * prediction errors summed over the folds and repetitions, with the metrics and loss comparisons
 * built from them.
 */
@Getter
@Setter
public class ComparisonResult implements IndicatorModel {

	private int folds;
	private LoadingMatrix<Construct2, Construct3> constructIndicatorMap;
	/**
	 * Matrices keyed by Construct2 have one row per indicator, and those keyed by Construct3 one
	 * row per construct; their columns are named by strings.
	 */
	private Matrix<Construct2, String> indicatorMetrics;
	private Matrix<String, Construct2> plsErrors;
	private Matrix<String, Construct2> plsPredictions;
	private double[] plsPredictionMeans;
	private double[] plsErrorMeans;
	private Matrix<Construct3, String> constructMetrics;
	private Matrix<String, Construct3> plsConstructErrors;
	private Matrix<String, Construct3> plsConstructPredictions;
	private double[] plsConstructPredictionMeans;
	private double[] plsConstructErrorMeans;
	private Matrix<String, String> plsVsIaLoss;
	private Matrix<String, String> plsVsLmLoss;
	private Matrix<String, Construct2> lmPredictions;
	/**
	 * Shaped to hold the coefficients linearModel returns: rows are the intercept and then the
	 * exogenous indicators' captions, and columns are the endogenous indicators.
	 */
	private Matrix<String, Construct2> lmWeights;
	private Matrix<String, Construct2> lmErrors;
	/** Descriptive statistics of the PLS errors and predictions, one row per indicator or construct. */
	private Matrix<Construct2, String> plsErrorDescriptives;
	private Matrix<Construct2, String> plsPredictionDescriptives;
	private Matrix<Construct3, String> plsConstructErrorDescriptives;
	private Matrix<Construct3, String> plsConstructPredictionDescriptives;
	/** The errors of the indicator average benchmark. */
	private Matrix<String, Construct2> iaErrors;
}
