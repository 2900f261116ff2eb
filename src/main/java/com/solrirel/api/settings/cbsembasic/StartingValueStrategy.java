/*
 * Lists the two starting-value strategies, each given a localized label through the Lombok
 * constructor. toString returns the translated label, so any display shows it instead of the enum
 * name.
 */
package com.solrirel.api.settings.cbsembasic;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@SuppressWarnings("unused")
public enum StartingValueStrategy implements Settings {
	DEFAULT (Translation.CbsemBasicAlgorithm_starting_value_strategy_default),
	ONE_ZERO (Translation.CbsemBasicAlgorithm_starting_value_strategy_one_zero);

	@Getter
	private LocalizedMessage label;

	@Override
	public String toString() {
		return label.translation();
	}
}
