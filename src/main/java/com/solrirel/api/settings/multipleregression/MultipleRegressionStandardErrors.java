/*
 * Lists the three standard-error choices for multiple regression and maps each to a localized
 * label; the translated text of that label also serves as the constant's string form.
 */
package com.solrirel.api.settings.multipleregression;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum MultipleRegressionStandardErrors implements Settings {
	NORMAL,
	HC3,
	HC4;
	
	public LocalizedMessage getLabel() { 
		switch(this)
		{
		case NORMAL:
				return Translation.MultipleRegressionAlgorithm_normal_standard_errors;
		case HC3:
				return Translation.MultipleRegressionAlgorithm_heteroskedasticity_consistent_standard_errors_hc3;
		case HC4:
				return Translation.MultipleRegressionAlgorithm_heteroskedasticity_consistent_standard_errors_hc4;
		// Not reached by the three constants; a new constant needs its own case, because toString
		// calls translation() on this result.
		default:
			return null;
		}
	}
	
	@Override
	public String toString() {
		return getLabel().translation();
	}
}
