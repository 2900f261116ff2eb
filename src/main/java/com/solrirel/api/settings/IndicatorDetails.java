/*
 * Carries one indicator's statistics, counts, errors and scale information, and isOk decides from
 * these whether the indicator is usable.
 */
package com.solrirel.api.settings;

import java.util.List;

import lombok.Data;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

import com.solrirel.Settings;

@Data
public class IndicatorDetails implements Settings {

	@Getter
	private int index;

	@Getter
	private String name;

	@Getter
	private Double mean;

	@Getter
	private Double kurtosis;

	@Getter
	private Double skewNess;

	@Getter
	private Double cramerVanMises;

	@Getter
	private Double median;

	@Getter
	private Double standardDeviation;

	@Getter
	private Integer numberOfRecords;

	@Getter
	private Integer numberOfMissingValues;

	@Getter
	private Double lowestValue;

	@Getter
	private Double highestValue;

	@Getter
	private Integer numberOfStrings;

	@Getter
	private List<String> errors;

	@Getter
	private ScaleInformation scaleInformation;

	public boolean isOk() {
		if (!ObjectUtils.allNotNull(name, numberOfRecords, numberOfMissingValues, numberOfStrings)) {
			return false;
		}
		if (!CollectionUtils.isEmpty(errors)) {
			return false;
		}
		if (ObjectUtils.anyNull(numberOfMissingValues, numberOfRecords)) {
			return false;
		}
		// If every record is missing, the indicator is acceptable only when its scale is
		// explicitly NONE.
		if (numberOfMissingValues.intValue() == numberOfRecords.intValue()) {
			return scaleInformation != null && scaleInformation.getType() == ScaleType.NONE;
		}
		// With no strings the values are numeric, so both bounds and a scale must exist and the
		// scale must accept numbers, e.g. 0 strings with a lowest value of 1.0 and a highest of
		// 5.0.
		if (numberOfStrings == 0) {
			return ObjectUtils.allNotNull(lowestValue, highestValue, scaleInformation)
					&& scaleInformation.isOkForNumericValues();

		}
		// One or more strings means text values, so the scale's text check decides.
		return scaleInformation.isOkForTextValues();

	}

}
