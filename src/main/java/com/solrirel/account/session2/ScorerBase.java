/*
 * Holds the pairs, data and false discovery rate level shared by the scorers of group differences,
 * plus two defaults. The default rank is 1 or 0 from the p value alone. The default score scales
 * |t| (1 - p) into [0, 1] and multiplies it by the rank. Subclasses supply the rank from
 * uncorrected and corrected cutoffs, and the weighted score.
 */
package com.solrirel.account.session2;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.api.settings.CaseGroup;
import com.solrirel.integrity6.WeightingModelReport;

/**
 * Scores the differences between the groups of the pairs of a multigroup comparison. A difference
 * has a t value and a p value; its rank says whether it is significant, and its score weights the
 * absolute t value by 1 - p and by the rank, scaled to the range of the scores of all differences.
 * Subclasses decide how the rank and the weighted score are computed.
 */
abstract class ScorerBase {

	/** The compared pairs of groups. */
	protected final List<ArrayList<CaseGroup>> caseGroups;
	/** The data of the groups. */
	protected final WeightingModelReport data;
	/** The false discovery rate up to which a difference counts as significant. */
	protected final double fdrLevel;

	protected ScorerBase(List<ArrayList<CaseGroup>> caseGroups, WeightingModelReport data, double fdrLevel) {
		this.caseGroups = caseGroups;
		this.data = data;
		this.fdrLevel = fdrLevel;
	}

	/**
	 * The score of a difference, from its t value, 1 - its p value, its rank and the largest and
	 * smallest unweighted score (|t| (1 - p)) of all differences and their range.
	 */
	protected abstract double computeWeighted(double tValue, double oneMinusPValue, double rank, double scoreMax,
			double scoreMin, double scoreRange);

	/**
	 * The rank of a difference, given the p value up to which it is significant without correction
	 * and the one after correcting for the number of differences.
	 */
	protected abstract int computeRank(double tValue, double pValue, double pValueRankCutoff, double corrPValueRankCutoff);

	/**
	 * The rank times the unweighted score |t| (1 - p) scaled to [0, 1] between the smallest and the
	 * largest one; when all are equal (range 0) the scaled score is 1.
	 */
	protected double computeScore(double tValue, double oneMinusPValue, double rank, double scoreMax, double scoreMin,
			double scoreRange) {
		double score = Math.abs(tValue) * oneMinusPValue;
		// Example: t = 2.5 and p = 0.02 give 2.45, which scales to 0.65 with a minimum of 0.5 and
		// a range of 3. Rank 1 keeps 0.65, while rank 0 makes it 0.
		double scaled = scoreRange > 0 ? (score - scoreMin) / scoreRange : 1;
		return rank * scaled;
	}

	/**
	 * 1 when the difference is significant at the false discovery rate level, else 0; the t value
	 * does not enter.
	 */
	protected int computeRank(double tValue, double pValue) {
		// With fdrLevel 0.05, a p of exactly 0.05 still gets rank 1. A NaN p fails the comparison
		// and gets 0.
		return pValue <= fdrLevel ? 1 : 0;
	}
}
