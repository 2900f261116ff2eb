package com.solrirel.licensing3;

import com.solrirel.license4.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum DataSection {
	INDICATORS(Messages.Translation.DataFileEditor_indicators), COVARIANCES(Messages.Translation.DataFileEditor_indicator_covariances), CORRELATIONS(
			Messages.Translation.DataFileEditor_indicator_correlations), GROUPS(
					Messages.Translation.DataFileEditor_data_groups), RAW(Messages.Translation.DataFileEditor_raw_data);
	private com.solrirel.license4.Messages.LocalizedMessage label;
}
