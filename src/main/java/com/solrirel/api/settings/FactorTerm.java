package com.solrirel.api.settings;

import org.apache.commons.lang3.math.NumberUtils;

import com.solrirel.Settings;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.FilterCriterion;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One term of a group definition: an indicator name, a comparison and one or two values (the
 * second only for the interval comparisons). The values are kept as the text the user entered.
 */
@Data
@NoArgsConstructor
public class FactorTerm implements Settings {

	private String name;

	private ComparisonOperator operator;

	private String leftTerm;

	private String rightTerm;

	/**
	 * The term as a criterion to evaluate on the data: each value as text, and as a number where
	 * the text reads as one.
	 */
	public FilterCriterion translate() {
		return new FilterCriterion(name, operator, leftTerm, rightTerm, toNumber(leftTerm), toNumber(rightTerm));
	}

	private static Double toNumber(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		return NumberUtils.isCreatable(trimmed) ? NumberUtils.createDouble(trimmed) : null;
	}
}
