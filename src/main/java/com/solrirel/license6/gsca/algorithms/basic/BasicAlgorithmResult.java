/*
 * Carries the outcome of a GSCA estimate. The fit indices, criterion and iteration count declared
 * here get getters and setters from Lombok. Every hand-written getter returns a matrix held in a
 * field inherited from ConstructResult, under the name the GSCA report or bootstrapping asks for.
 * Several getters return the same field, so a change made to the matrix through one name shows
 * through the others.
 */
package com.solrirel.license6.gsca.algorithms.basic;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.integrity6.ConstructResult;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

import lombok.Getter;
import lombok.Setter;

/**
 * The estimate of a GSCA model: weights, loadings, path coefficients and scores with the quality
 * criteria a PLS estimate has, under the names the GSCA report and its bootstrapping read, and the
 * GSCA fit indices: FIT (the share of the variance of all indicators and constructs the model
 * explains), AFIT (FIT adjusted for the number of free parameters), FITM (of the measurement
 * model alone) and FITS (of the structural model alone).
 */
@Getter
@Setter
public class BasicAlgorithmResult extends ConstructResult {

	private double fit;
	private double afit;
	private double fitm;
	private double fits;
	/** The least squares criterion at the solution. */
	private double criterion;
	/**
	 * Iteration count of the estimate; nothing in this class sets or checks it, so it holds
	 * whatever the estimating code stores.
	 */
	private int iterations;

	/**
	 * Returns the inherited field itself, the same object getInnerModel returns.
	 */
	public AdjacencyMatrix<Construct3> getConstructModel() {
		return model;
	}

	public AdjacencyMatrix<Construct3> getInnerModel() {
		return model;
	}

	/**
	 * Same object as getOuterModel; no copy is made.
	 */
	public LoadingMatrix<Construct2, Construct3> getIndicatorConstructModel() {
		return constructIndicatorMap;
	}

	public LoadingMatrix<Construct2, Construct3> getOuterModel() {
		return constructIndicatorMap;
	}

	public Matrix<String, Construct2> getStandardizedData() {
		return dataSet;
	}

	public Matrix<Construct2, Construct2> getEmpiricalCorrelations() {
		return indicatorCorrelations;
	}

	/** The indicator correlations implied with the constructs freely correlated. */
	public Matrix<Construct2, Construct2> getSaturatedCorrelations() {
		return impliedCorrelations;
	}

	public Matrix<Construct3, String> getAverageVarianceExtracted() {
		return averageVariance;
	}

	public Matrix<Construct3, String> getCompositeReliability() {
		return compositeReliabilityRhoC;
	}

	/** The Fornell-Larcker criterion: constructs by constructs. */
	public Matrix<Construct3, Construct3> getFornellLarcker() {
		return fornellLarckerCriterion;
	}

	/**
	 * Returns the same object as getHtmtUnfiltered, so both names give every pair the matrix
	 * holds.
	 */
	public Matrix<Construct3, Construct3> getHtmt() {
		return htmtCriterion;
	}

	/** The HTMT of every pair of constructs (the bootstrapping filters the pairs it reports). */
	public Matrix<Construct3, Construct3> getHtmtUnfiltered() {
		return htmtCriterion;
	}

	public Matrix<String, Construct3> getScores() {
		return constructScores;
	}

	public Matrix<Construct3, Construct3> getLatentVariableCorrelations() {
		return constructCorrelations;
	}

	public Matrix<Construct3, String> getDescriptives() {
		return scoreDescriptives;
	}

	public Matrix<Construct3, Construct3> getTotalIndirectEffects() {
		return indirectEffects;
	}

	/**
	 * Construct-by-construct VIFs of the inner model; getOuterVif gives one row per indicator.
	 */
	public Matrix<Construct3, Construct3> getInnerVif() {
		return innerModelMatrix;
	}

	public Matrix<Construct2, String> getOuterVif() {
		return outerModelList;
	}
}
