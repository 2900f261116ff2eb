/*
 * Holds every output of a POS segmentation run as plain fields with Lombok-generated getters and
 * setters. It does no computing of its own: one side fills it and another reads it. Most tables
 * are raw Matrix types, so their key and value types are not checked by the compiler.
 */
package com.solrirel.licensing.verify;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license6.IndicatorModel;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a POS segmentation ({@link PosSegmentationAlgorithm}): the estimates of the model
 * on all rows, of each segment of the best partition, the tables that set them side by side, the
 * partitions and the course of the objective criterion. {@link PlsPosReportWriter} reports it.
 */
@Getter
@Setter
@SuppressWarnings("rawtypes")
public class PlsResults implements IndicatorModel {

	/** The data the segmentation ran on. */
	private WeightingModelReport input;
	/**
	 * The two assignment tables are the only fields typed with string row and column keys; the
	 * matrices below are raw.
	 */
	private Matrix<String, String> initialAssignments;
	private Matrix<String, String> bestAssignments;
	/** The segment of each row of the best partition, numbered from 1. */
	private Matrix finalPartition;
	/**
	 * Absolute and relative segment sizes are kept as separate tables.
	 */
	private Matrix segmentSizes;
	private Matrix segmentSizesRelative;
	/** Iterations and search depth used. */
	private Matrix usageStatistics;
	private Matrix objectiveHistory;

	// the model on all rows
	private Matrix rSquares;
	private Matrix pathCoefficients;
	private Matrix totalEffects;
	private Matrix indirectEffects;
	private Matrix loadings;
	private Matrix weights;
	/** The intercepts (mean-centered and unstandardized data only). */
	private Matrix unstandardized;
	private Matrix averageWeightedRSquare;

	// one entry per segment of the best partition
	private List<Matrix<?, ?>> segmentPathCoefficients;
	/**
	 * Each list below is indexed by segment, like segmentPathCoefficients above.
	 */
	private List<Matrix<?, ?>> segmentTotalEffects;
	private List<Matrix<?, ?>> segmentIndirectEffects;
	private List<Matrix<?, ?>> segmentUnstandardized;
	private List<Matrix<?, ?>> segmentRSquares;
	private List<Matrix<?, ?>> segmentLoadings;
	private List<Matrix<?, ?>> segmentWeights;
	/** The outer weights and loadings of each segment in one table. */
	private List<Matrix<?, ?>> segmentWeightedRSquares;
	/** The path coefficients of the segments of the initial partition. */
	private List<Matrix<?, ?>> segmentPaths;

	// the segments next to the model on all rows, one row per path
	private Matrix segmentPathTable;
	/**
	 * Companions of segmentPathTable, for total and indirect effects.
	 */
	private Matrix segmentTotalTable;
	private Matrix segmentIndirectTable;
}
