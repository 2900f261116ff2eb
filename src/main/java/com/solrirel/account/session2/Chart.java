/*
 * Runs the parametric t test over every group pair by handing GroupTables.comparePairs a
 * pooled-standard-error test. comparePairs supplies each cell's mean difference, both groups'
 * bootstrap standard deviations and their data-table sizes, then turns the returned t value and
 * degrees of freedom into p values using tailNumber.
 */
package com.solrirel.account.session2;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.integrity6.WeightingModelReport;

/**
 * The parametric test of the multigroup comparison: a t test of the group difference with the
 * pooled standard error of both groups' bootstrap estimates and n1 + n2 - 2 degrees of freedom.
 */
@SuppressWarnings("rawtypes")
class Chart {

	private final List<? extends List<CaseGroup>> groupPairs;
	private final WeightingModelReport data;
	private final double tailNumber;

	/**
	 * @param tailNumber TailType.getNumber() of the bootstrapping settings
	 */
	Chart(List<? extends List<CaseGroup>> groupPairs, WeightingModelReport data, double tailNumber) {
		this.groupPairs = groupPairs;
		this.data = data;
		this.tailNumber = tailNumber;
	}

	/** The differences, t values and p values of every pair, from each group's bootstrap samples. */
	Matrix<Object, String> calculate(Map<CaseGroup, BootstrapResult> samples) {
		return GroupTables.comparePairs(groupPairs, data, tailNumber, samples, (difference, sd1, n1, sd2, n2) -> {
			double df = n1 + n2 - 2.0;
			// Each group's bootstrap variance is weighted by (n - 1)² / df. With n1 = n2 = 11 (df
			// 20) and both standard deviations 0.1, this gives sqrt(0.05 + 0.05) ≈ 0.316. A
			// difference of 0.2 then yields t = 0.2 / (0.316 · 0.426) ≈ 1.48.
			double pooled = Math.sqrt((n1 - 1.0) * (n1 - 1.0) / df * sd1 * sd1 + (n2 - 1.0) * (n2 - 1.0) / df * sd2 * sd2);
			double t = difference / (pooled * Math.sqrt(1.0 / n1 + 1.0 / n2));
			return new double[] { t, df };
		});
	}
}
