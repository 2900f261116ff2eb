/*
 * Immutable carrier of one repetition's outcome. Lombok generates a getter per field and a
 * constructor taking all fields in declaration order, which is the argument order
 * Repetition.toResult uses. Adding, removing or reordering a field changes that constructor, so
 * the call in Repetition must change with it. The constructor stores the arrays and lists as
 * given, and the getters return them as stored, so a caller's change to one shows in this result.
 */
package com.solrirel.account.session;

import java.util.ArrayList;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct3;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of one FIMIX repetition ({@link Repetition}): the segment estimates at the last EM
 * iteration, the membership probabilities and the course of the log-likelihood.
 */
@Getter
@AllArgsConstructor
final class RepetitionResult {

	/** The number of the repetition, from 0. */
	private final int index;
	/**
	 * CONVERGED, NOT_CONVERGED or SEGMENT_TOO_SMALL, as set in Repetition's loop.
	 */
	private final RepetitionStatus fit;
	/** The log-likelihood lnL of the last iteration. */
	private final double score;
	/** Cases by segments: the probability of each case to belong to each segment. */
	private final Matrix<String, String> pairTable;
	/** The membership probabilities the EM started from. */
	private final Matrix<String, String> initialPartition;
	/** The number of regression coefficients of one segment. */
	private final int secondaryStat;
	/** The number of endogenous constructs (residual variances of one segment). */
	private final int countStat;
	/** lnL per iteration. */
	private final ArrayList<Double> dfStat;
	/** Change of lnL per iteration. */
	private final ArrayList<Double> indicatorCount;
	/** lnLc (complete-data log-likelihood) per iteration. */
	private final ArrayList<Double> squaredStat;
	/** Change of lnLc per iteration. */
	private final ArrayList<Double> logStat;
	/** Per segment: minus the coefficients of the endogenous predictors (row: target, column: predictor). */
	private final Matrix<Construct3, Construct3>[] segmentMatrices;
	/** Per segment: minus the coefficients of the exogenous predictors (row: target, column: predictor). */
	private final Matrix<Construct3, Construct3>[] segmentWeights;
	/** Per segment: the residual variances of the endogenous constructs on the diagonal. */
	private final Matrix<Construct3, Construct3>[] weightMatrices;
	/** Per segment: the R² of each construct on the diagonal (NaN for exogenous ones). */
	private final Matrix<Construct3, Construct3>[] rSquaredMatrices;
	/** Per segment: the intercepts of the endogenous constructs on the diagonal. */
	private final Matrix<Construct3, Construct3>[] rawMatrices;
	/** The relative segment sizes. */
	private final double[] constructCount;
	/** The construct scores the segments were estimated from. */
	private final Matrix<String, Construct3> serverSettings;
	/**
	 * EM iterations started, counting one that stopped in its M-step.
	 */
	private final int iterationsUsed;
	/**
	 * Wall-clock seconds from the start of toResult, measured with System.nanoTime.
	 */
	private final double durationSeconds;
}
