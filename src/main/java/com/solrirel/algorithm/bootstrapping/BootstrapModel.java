/*
 * A plain mutable container for the tables of one bootstrapping run. Lombok generates a getter and
 * setter for every field, so the code that runs the samples fills it field by field and readers
 * fetch the tables by getter. No field is set at construction, and nothing here ties a group's
 * matrices to one another; their agreement rests on the code that sets them. The raw Matrix type
 * is used throughout, which is why the rawtypes warning is suppressed for the class.
 */
package com.solrirel.algorithm.bootstrapping;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license7.ProcessAnalysisData;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a PROCESS bootstrapping run. For each effect: the samples (XPaths, one row per
 * sample, and the raw BootstrapResult), the bootstrap statistics (original, sample mean, standard
 * deviation, t and p value), the confidence intervals and the bias-corrected intervals; then the
 * values drawn on the model. The field names follow the tables each is built from: XDeviations,
 * XFiltered and X(Text)Pairs/XCells of the text effects hold statistics, XMeans intervals, XCells
 * (XTextCells of the text effects) bias-corrected intervals.
 */
@Getter
@Setter
@SuppressWarnings("rawtypes")
class BootstrapModel implements IndicatorModel {
	/**
	 * The analysis data the run was made for, kept beside its results.
	 */
	private ProcessAnalysisData algorithmData;
	private Matrix innerPaths;
	private Matrix innerMeans;
	private Matrix innerDeviations;
	private BootstrapResult innerWeights;
	private Matrix innerCells;
	private Matrix controlPaths;
	private Matrix controlMeans;
	private Matrix controlDeviations;
	private BootstrapResult controlWeights;
	private Matrix controlCells;
	private Matrix indirectPaths;
	private Matrix indirectMeans;
	private Matrix indirectDeviations;
	private BootstrapResult indirectEffects;
	private Matrix indirectCells;
	private Matrix totalPaths;
	private Matrix totalMeans;
	private Matrix totalDeviations;
	private BootstrapResult totalEffects;
	private Matrix totalCells;
	private Matrix specificPaths;
	private Matrix specificMeans;
	private Matrix specificDeviations;
	private BootstrapResult specificEffects;
	private Matrix specificCells;
	private Matrix aveRaw;
	private Matrix aveFiltered;
	private Matrix aveMeans;
	private Matrix aveCells;
	private BootstrapResult aveEffects;
	private Matrix conditionalDirectPaths;
	private Matrix conditionalDirectMeans;
	private Matrix conditionalDirectTextCells;
	private BootstrapResult conditionalDirectEffects;
	private Matrix conditionalDirectTextPairs;
	private Matrix conditionalIndirectPaths;
	private Matrix conditionalIndirectMeans;
	private Matrix conditionalIndirectTextCells;
	private BootstrapResult conditionalIndirectEffects;
	private Matrix conditionalIndirectCells;
	private Matrix rSquareRaw;
	private Matrix rSquareFiltered;
	private Matrix rSquareMeans;
	private Matrix rSquareCells;
	private Matrix rSquareCorrectedRaw;
	private Matrix rSquareCorrectedFiltered;
	private Matrix rSquareCorrectedMeans;
	private Matrix rSquareCorrectedCells;
	private Matrix interceptsRaw;
	private Matrix interceptsFiltered;
	private Matrix interceptsMeans;
	private Matrix interceptsCells;
	private Matrix fSquarePaths;
	private Matrix fSquareMeans;
	private Matrix fSquareDeviations;
	private Matrix fSquareCells;
	/**
	 * These last four matrices are not part of any effect group and are set on their own.
	 */
	private Matrix histograms;
	private Matrix filteredInnerWeights;
	private Matrix innerTValues;
	private Matrix innerWeightsDecorated;
}
