/*
 * Scorer whose weighted score and rank come straight from the inherited computeScore and
 * two-argument computeRank. The constructor hands all arguments to ScorerBase unchanged.
 */
package com.solrirel.account.session2;

import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.api.settings.CaseGroup;

import java.util.ArrayList;
import java.util.List;

class WeightedScorer extends ScorerBase {

	public WeightedScorer(final List<ArrayList<CaseGroup>> caseGroups, final WeightingModelReport integrity,
			final double fdrLevel) {
		super(caseGroups, integrity, fdrLevel);
	}

	@Override
	protected double computeWeighted(final double tValue, final double oneMinusPValue, final double rank, final double scoreMax, final double scoreMin, final double scoreRange) {
		return computeScore(tValue, oneMinusPValue, rank, scoreMax, scoreMin, scoreRange);
	}

	@Override
	protected int computeRank(double tValue, double pValue, double pValueRankCutoff, double corrPValueRankCutoff) {
		// Both rank cutoffs are ignored; only tValue and pValue decide the rank.
		return computeRank(tValue, pValue);
	}

}
