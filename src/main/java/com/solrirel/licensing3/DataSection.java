package com.solrirel.licensing3;

import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DataSection {
	INDICATORS(Translation.Translation.DataFileEditor_indicators), COVARIANCES(Translation.Translation.DataFileEditor_indicator_covariances), CORRELATIONS(
			Translation.Translation.DataFileEditor_indicator_correlations), GROUPS(
					Translation.Translation.DataFileEditor_data_groups), RAW(Translation.Translation.DataFileEditor_raw_data);
	private com.solrirel.license4.Messages.LocalizedMessage label;
}
