/*
 * Merges each group's bootstrap statistics table into one table through GroupTables.byStatistic,
 * grouped by statistic and then by group, and gives the columns translated names. The groups
 * collection fixes the order of the groups within every statistic.
 */
package com.solrirel.account.session2;

import java.util.Collection;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.licensing9.Translation;

/**
 * The bootstrapping results of the multigroup comparison: each group's bootstrap statistics
 * (original, sample mean, standard deviation, t value, p value) side by side.
 */
@SuppressWarnings("rawtypes")
class LicenseStateHolder {

	private final Collection<CaseGroup> groups;

	LicenseStateHolder(Collection<CaseGroup> groups) {
		this.groups = groups;
	}

	/**
	 * @param statistics each group's bootstrap statistics table, in the column order of
	 *            BootstrapTables (original, mean, standard deviation, t, p)
	 * @return all groups' originals, then all means, standard deviations, t values and p values
	 */
	Matrix<Object, String> calculate(Map<CaseGroup, Matrix> statistics) {
		return GroupTables.byStatistic(groups, statistics, (statistic, name, group) -> {
			// Indices 0 to 4 follow the column order of each group's statistics table. Any further
			// column is named by its own key followed by the group in parentheses, as "name
			// (group)".
			switch (statistic) {
			case 0:
				return Translation.MgaAlgorithm_original_x.withParameters(group).translation();
			case 1:
				return Translation.MgaAlgorithm_mean_x.withParameters(group).translation();
			case 2:
				return Translation.MgaAlgorithm_stdev_x.withParameters(group).translation();
			case 3:
				return Translation.MgaAlgorithm_t_values_x.withParameters(group).translation();
			case 4:
				return Translation.MgaAlgorithm_p_values_x.withParameters(group).translation();
			default:
				return name + " (" + group + ")";
			}
		});
	}
}
