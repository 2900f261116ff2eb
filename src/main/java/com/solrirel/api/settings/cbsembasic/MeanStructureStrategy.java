/*
 * Lists the three mean-structure choices of the basic CBSEM algorithm, each bound to a localized
 * label. toString returns that label's translation, so reports and UI lists show translated text
 * rather than the constant name.
 */
package com.solrirel.api.settings.cbsembasic;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@SuppressWarnings("unused")
public enum MeanStructureStrategy implements Settings {
	OFF(Translation.CbsemBasicAlgorithm_no_mean_structure_default),
	AUTO_CONSTRAINT_LVS(Translation.CbsemBasicAlgorithm_estimate_with_lv_means_fixed_to_zero),
	USE_CONFIGURED_CONSTRAINTS(Translation.CbsemBasicAlgorithm_estimate_with_user_specified_constraints);

	@Getter
	private LocalizedMessage label;

	@Override
	public String toString() {
		return label.translation();
	}
}
