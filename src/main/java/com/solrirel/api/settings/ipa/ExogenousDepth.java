/*
 * Two choices of exogenous construct range. getLabel maps each one to a translation key, and both
 * getDescription and toString return that translated text instead of the constant name.
 */
package com.solrirel.api.settings.ipa;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Range of exogenous constructs considered in the IPA analysis.
 *
 */
public enum ExogenousDepth implements Settings {

	ALLEXOGENOUS_LV, DIRECT_EXOGENOUS_LVS;

	public String getDescription() {
		return getLabel().translation();
	}

	public LocalizedMessage getLabel() {
		switch (this) {
		case ALLEXOGENOUS_LV:
			return Translation.AlgorithmDialog_all_predecessors_of_the_selected_target_construct;
		case DIRECT_EXOGENOUS_LVS:
			return Translation.AlgorithmDialog_direct_predecessors_of_the_selected_target_construct;
		// Neither current constant reaches this branch. A new constant without a case here would
		// make getLabel return null, and toString would then throw NullPointerException.
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
