/*
 * Merges each group's confidence-interval table into one table through GroupTables.byStatistic.
 * All groups' columns for one interval statistic sit next to each other, in the order of the
 * groups collection, so the two groups of a pair can be read side by side.
 */
package com.solrirel.account.session2;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.TailType;
import com.solrirel.licensing9.Translation;

/**
 * The bias-corrected confidence intervals of the multigroup comparison: each group's intervals
 * (original, sample mean, bias, lower and upper bound) side by side, so that the intervals of the
 * groups of a pair can be compared.
 */
@SuppressWarnings("rawtypes")
class SignificanceCalculator {

	private final Collection<CaseGroup> groups;

	/**
	 * The significance level and the tails are those each group's bootstrapping computed its
	 * intervals with; the pairs are compared by reading their groups' columns.
	 */
	SignificanceCalculator(Collection<CaseGroup> groups, List<? extends List<CaseGroup>> groupPairs,
			double significanceLevel, TailType testType) {
		this.groups = groups;
	}

	/**
	 * @param intervals each group's confidence interval table
	 * @return all groups' originals, then all means, biases, lower and upper bounds
	 */
	Matrix<Object, String> calculate(Map<CaseGroup, Matrix> intervals) {
		return GroupTables.byStatistic(groups, intervals, (statistic, name, group) -> {
			// Only the original and the mean get translated names. Later columns, from index 2 on,
			// keep their own column key with the group in parentheses, as "name (group)".
			switch (statistic) {
			case 0:
				return Translation.MgaAlgorithm_original_x.withParameters(group).translation();
			case 1:
				return Translation.MgaAlgorithm_mean_x.withParameters(group).translation();
			default:
				return name + " (" + group + ")";
			}
		});
	}
}
