/*
 * Holds every number and table that one multiple regression produces; the estimator fills them in
 * through setters and they are read back afterwards. Lombok generates the accessors. Plain fields
 * get getX and setX. The fields marked fluent get an accessor and a setter both named after the
 * field, and these setters return this, so calls can be chained. A few hand-written methods return
 * the same fields under other names. Fields that a coefficients-only run leaves unset stay at zero
 * or null.
 */
package com.solrirel.integrity8;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The result of one multiple regression: coefficient tables (rows: the intercept, then the
 * independent variables; one column, the dependent variable), fit measures, the analysis of
 * variance, residual and collinearity diagnostics.
 */
@Getter
@Setter
public class AppEntry implements IndicatorModel {

	/**
	 * Rounded sum of the case weights, or the case count when no weights apply.
	 */
	private int observationCount;
	/**
	 * The residual degrees of freedom plus one; for example, 96 residual degrees are stored as 97.
	 */
	private int residualDegrees;
	/**
	 * Lombok names its accessors getRSquare and setRSquare; rSquareValue below returns the same
	 * value.
	 */
	private double rSquare;
	private double adjustedRSquare;
	private double durbinWatson;
	private double fValue;
	private double fPValue;

	@Accessors(fluent = true)
	private double totalSumOfSquares;
	@Accessors(fluent = true)
	private double errorSumOfSquares;
	@Accessors(fluent = true)
	private double errorMeanSquare;
	@Accessors(fluent = true)
	private double regressionSumOfSquares;
	/**
	 * Equals the number of independent variables, since the intercept takes no degree here.
	 */
	@Accessors(fluent = true)
	private int regressionDegreesOfFreedom;
	@Accessors(fluent = true)
	private double regressionMeanSquare;

	@Accessors(fluent = true)
	private Matrix<String, String> unstandardizedCoefficients;
	@Accessors(fluent = true)
	private Matrix<String, String> standardizedCoefficients;
	@Accessors(fluent = true)
	private Matrix<String, String> standardErrors;
	@Accessors(fluent = true)
	private Matrix<String, String> tValues;
	@Accessors(fluent = true)
	private Matrix<String, String> pValues;
	@Accessors(fluent = true)
	private Matrix<String, String> confidenceIntervals;
	@Accessors(fluent = true)
	private Matrix<String, String> collinearityStatistics;
	@Accessors(fluent = true)
	private Matrix<String, String> collinearityDiagnostics;
	@Accessors(fluent = true)
	private Matrix<String, String> breuschPaganTest;
	@Accessors(fluent = true)
	private Matrix<String, Construct2> residuals;
	@Accessors(fluent = true)
	private Matrix<String, String> residualDescriptives;
	@Accessors(fluent = true)
	private Matrix<String, Construct2> predictedValues;
	@Accessors(fluent = true)
	private Matrix<String, String> predictedDescriptives;
	@Accessors(fluent = true)
	private Matrix<String, Construct2> dependentValues;
	@Accessors(fluent = true)
	private Matrix<Construct2, Construct2> covariances;
	@Accessors(fluent = true)
	private Matrix<Construct2, Construct2> correlations;

	/** The coefficients of the independent variables (rows) on the dependent one, as the model shows them. */
	private Matrix<Construct2, Construct2> pathCoefficients;
	/** The standardized coefficients of the independent variables on the dependent one. */
	private Matrix<Construct2, Construct2> totalEffects;
	/** The p values of the coefficients of the independent variables, as the model shows them. */
	private Matrix<Construct2, Construct2> pathPValues;
	/** The t values of the coefficients of the independent variables, as the model shows them. */
	private Matrix<Construct2, Construct2> pathTValues;
	/** The variance inflation factor of each independent variable. */
	private Matrix<Construct2, String> outerLoadings;

	/**
	 * Same field as the fluent covariances() accessor, under another name.
	 */
	public Matrix<Construct2, Construct2> covariancesMatrix() {
		return covariances;
	}

	public Matrix<Construct2, Construct2> correlationsMatrix() {
		return correlations;
	}

	public double rSquareValue() {
		return rSquare;
	}

	public double adjustedRSquareValue() {
		return adjustedRSquare;
	}
}
