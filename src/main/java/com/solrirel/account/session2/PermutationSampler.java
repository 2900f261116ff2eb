/*
 * Runs the Welch-Satterthwaite t test over every group pair through GroupTables.comparePairs.
 * comparePairs supplies each cell's mean difference, both groups' bootstrap standard deviations
 * and their data-table sizes, then turns the returned t value and degrees of freedom into p
 * values.
 */
package com.solrirel.account.session2;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.integrity6.WeightingModelReport;

/**
 * The Welch-Satterthwaite test of the multigroup comparison: a t test of the group difference
 * that does not assume equal variances, with the Welch-Satterthwaite degrees of freedom.
 */
@SuppressWarnings("rawtypes")
class PermutationSampler {

	private final List<? extends List<CaseGroup>> groupPairs;
	private final WeightingModelReport data;
	private final double tailNumber;

	/**
	 * @param tailNumber TailType.getNumber() of the bootstrapping settings
	 */
	PermutationSampler(List<? extends List<CaseGroup>> groupPairs, WeightingModelReport data, double tailNumber) {
		this.groupPairs = groupPairs;
		this.data = data;
		this.tailNumber = tailNumber;
	}

	/** The differences, t values and p values of every pair, from each group's bootstrap samples. */
	Matrix<Object, String> calculate(Map<CaseGroup, BootstrapResult> samples) {
		return GroupTables.comparePairs(groupPairs, data, tailNumber, samples, (difference, sd1, n1, sd2, n2) -> {
			double v1 = (n1 - 1.0) / n1 * sd1 * sd1;
			double v2 = (n2 - 1.0) / n2 * sd2 * sd2;
			double t = difference / Math.sqrt(v1 + v2);
			// Each variance is scaled by (n - 1) / n. With n1 = n2 = 11 and both standard
			// deviations 0.1, v1 = v2 ≈ 0.00909, so a difference of 0.2 gives t = 0.2 / 0.135 ≈
			// 1.48. The degrees of freedom come to 20 - 2 = 18.
			double df = (v1 + v2) * (v1 + v2)
					/ ((n1 - 1.0) / ((double) n1 * n1) * Math.pow(sd1, 4) + (n2 - 1.0) / ((double) n2 * n2) * Math.pow(sd2, 4)) - 2;
			return new double[] { t, df };
		});
	}
}
