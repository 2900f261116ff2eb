/*
 * Holds every output of a logistic regression as a table, along with one scalar log-likelihood.
 * Lombok's @Data generates the getters and setters. LogisticRegressionSolver reads these getters
 * to lay the tables out in the report and the model view.
 */
package com.solrirel.license.floating4;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.IndicatorModel;

import lombok.Data;

/**
 * The result of a logistic regression: the coefficient table (coefficient, standard error, z,
 * Wald, p value, exp(B) per predictor), the coefficients and p values as one-column tables for the
 * model view, the fit of the null and the estimated model, the pseudo R² values, the iterations,
 * the predicted probabilities with their descriptives, the observed outcome, the predicted classes
 * and the confusion matrix.
 */
@Data
public class LogisticRegressionResult implements IndicatorModel {

	/**
	 * Every table is a raw Matrix, so each field suppresses the raw-type warning on its own.
	 */
	@SuppressWarnings("rawtypes")
	private Matrix coefficients;
	@SuppressWarnings("rawtypes")
	private Matrix coefficientColumn;
	@SuppressWarnings("rawtypes")
	private Matrix pValues;
	@SuppressWarnings("rawtypes")
	private Matrix modelFit;
	/**
	 * The only non-table value, so it is not part of any report section that the solver builds.
	 */
	private double logLikelihood;
	@SuppressWarnings("rawtypes")
	private Matrix pseudoRSquare;
	@SuppressWarnings("rawtypes")
	private Matrix iterationInfo;
	@SuppressWarnings("rawtypes")
	private Matrix predictions;
	@SuppressWarnings("rawtypes")
	private Matrix predictionDescriptives;
	@SuppressWarnings("rawtypes")
	private Matrix data;
	@SuppressWarnings("rawtypes")
	private Matrix classification;
	@SuppressWarnings("rawtypes")
	private Matrix summary;
}
