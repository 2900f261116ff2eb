package com.solrirel.analysis.pls.segmentation.fimix;

import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of a FIMIX-PLS run: the best repetition's segment estimates, the effects combined over
 * the segments, the membership probabilities and the fit tables. FimixAlgorithm fills it and
 * InfoProvider builds the report from it.
 */
@Getter
@Setter
public class FimixResults implements IndicatorModel {
	private WeightingModelReport dataSet;
	/** Cases by segments: the probability of each case to belong to each segment. */
	private Matrix<String, String> membershipProbabilities;
	/** The segment of each case (the most probable one), numbered from 1. */
	private Matrix<String, String> segmentAssignment;
	private Matrix<String, String> modelSelectionCriteria;
	private Matrix<String, String> lnLDevelopment;
	private Matrix<String, String> repetitionStatus;
	private Matrix<String, String> segmentSizes;
	private double bestScore;
	private List<Matrix<Construct3, String>> segmentRSquares;
	private List<Matrix<Construct3, String>> segmentIntercepts;
	private List<Matrix<Construct3, String>> segmentResidualVariances;
	/** The R² of the segments weighted by the segment sizes. */
	private Matrix<Construct3, String> magicIndicatorsByKey;
	private List<Matrix<Construct3, Construct3>> segmentPathCoefficients;
	private List<Matrix<Construct3, Construct3>> segmentTotalEffects;
	private List<Matrix<Construct3, Construct3>> segmentIndirectEffects;
	private Matrix<String, String> combinedPathCoefficients;
	private Matrix<String, String> combinedTotalEffects;
	private Matrix<String, String> combinedIndirectEffects;
	/** The indicator data of the PLS estimate the segmentation started from. */
	private Matrix<String, Construct2> standardizedData;
	private Matrix<String, Construct3> latentVariableScores;
	/** The membership probabilities the best repetition started from. */
	private Matrix<String, String> initialPartition;
	private List<Construct3> endogenousVariables;
}
