/*
 * Collects every table of one PROCESS estimate. Lombok generates a getter and setter per field,
 * and LicenseStateHolderFactory.create fills them through the setters once it has estimated the
 * model. Some extra getters return the same matrices under the names the bootstrapping code reads:
 * inner weights are the path coefficients, and corrected R² is adjusted R². samples() returns the
 * indicator data to meet SampleData. Nothing is set at construction, so each getter returns null
 * until the factory fills it.
 */
package com.solrirel.algorithm.process.bootstrapping.sample;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.ReportBuilderTarget;

import lombok.Getter;
import lombok.Setter;

/**
 * The estimate of a PROCESS model: the regression of each dependent variable on its predictors
 * (with the interaction and quadratic terms and the control variables), the effects they give,
 * the effects conditional on the moderators' levels, and the quality criteria.
 */
@Getter
@Setter
public class LicenseStateHolder implements IndicatorModel, SampleData {

	/** The paths between the variables. */
	private AdjacencyMatrix<Construct3> links;
	/** The regression coefficients of the predictors (rows) of each dependent variable (columns). */
	private Matrix<Construct3, Construct3> pathCoefficients;
	/** The coefficients of the control variables (rows) of each dependent variable (columns). */
	private Matrix<ReportBuilderTarget, Construct3> controlVariables;
	/**
	 * One column with each dependent variable's regression intercept; a variable with no
	 * predictors gets NaN.
	 */
	private Matrix<Construct3, String> intercepts;
	private Matrix<Construct3, Construct3> totalEffects;
	private Matrix<Construct3, Construct3> indirectEffects;
	/**
	 * One column with, for each path enumerated from links, the product of the path coefficients
	 * along it.
	 */
	private Matrix<Path2<Construct3>, String> specificIndirectEffects;
	/** The direct effects of the moderated paths at the moderators' levels (rows). */
	private Matrix<String, Link<Construct3, Construct3>> conditionalDirectEffects;
	/** The indirect effects along paths with a moderated path at the moderators' levels (rows). */
	private Matrix<String, Path2<Construct3>> conditionalIndirectEffects;
	/**
	 * One column; NaN for variables with no predictors, as with the adjusted value below.
	 */
	private Matrix<Construct3, String> rSquare;
	private Matrix<Construct3, String> rSquareAdjusted;
	/**
	 * f² of each predictor (rows) for each dependent variable (columns): the R² lost without that
	 * predictor, divided by 1 − R².
	 */
	private Matrix<Construct3, Construct3> fSquare;
	/** The variance inflation factors of the predictors (rows) of each dependent variable (columns). */
	private Matrix<Construct3, Construct3> collinearity;
	private Matrix<ReportBuilderTarget, Construct3> controlCollinearity;
	/**
	 * The mean squared correlation of each indicator with the variable's untransformed score; NaN
	 * when the variable has no indicators.
	 */
	private Matrix<Construct3, String> averageVarianceExtractedRaw;
	private Matrix<Construct3, String> cronbachsAlpha;
	/**
	 * Rows follow the indicator table's row keys; the values are the variable scores after the
	 * data-metric transform.
	 */
	private Matrix<String, Construct3> scores;
	private Matrix<Construct3, Construct3> correlations;
	private Matrix<Construct3, Construct3> covariances;
	/**
	 * The summary the factory gets from ModelMatrices.summarize over the score table.
	 */
	private Matrix<Construct3, String> descriptives;
	/** The indicator data the variables were formed from. */
	private Matrix<String, Construct2> indicatorData;
	private Matrix<Construct2, Construct2> indicatorCorrelations;

	/** The path coefficients under the name the bootstrapping tables use. */
	public Matrix<Construct3, Construct3> getInnerWeights() {
		return pathCoefficients;
	}

	public Matrix<ReportBuilderTarget, Construct3> getControlVariableWeights() {
		return controlVariables;
	}

	public Matrix<Construct3, Construct3> getTotalIndirectEffects() {
		return indirectEffects;
	}

	public Matrix<Construct3, String> getRSquareCorrected() {
		return rSquareAdjusted;
	}

	@Override
	public Matrix<String, Construct2> samples() {
		return indicatorData;
	}
}
