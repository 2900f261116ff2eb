package com.solrirel.licensing3;

import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DataSection {
	INDICATORS(Translation.DataFileEditor_indicators), COVARIANCES(Translation.DataFileEditor_indicator_covariances), CORRELATIONS(
			Translation.DataFileEditor_indicator_correlations), GROUPS(
					Translation.DataFileEditor_data_groups), RAW(Translation.DataFileEditor_raw_data);
	private com.solrirel.licensing9.LocalizedMessage label;
}
