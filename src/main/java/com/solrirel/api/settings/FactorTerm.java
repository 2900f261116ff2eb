/*
 * Holds a data-group term as text and, through translate, turns it into a filter criterion
 * carrying both the texts and their parsed numbers.
 */
package com.solrirel.api.settings;

import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.FilterCriterion;
import com.solrirel.Settings;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One term of a data group: an indicator, an operator and one or two values (the second only for
 * range operators). Values are kept as text; numbers are written with a decimal point.
 */
@Data
@NoArgsConstructor
public class FactorTerm implements Settings {

	private String name;

	private ComparisonOperator operator;

	private String leftTerm;

	private String rightTerm;

	/**
	 * The term as a criterion on cell values: the text values, and the numbers they hold.
	 */
	public FilterCriterion translate() {
		return new FilterCriterion(name, operator, leftTerm, rightTerm, parse(leftTerm), parse(rightTerm));
	}

	/**
	 * Trims before parsing, so " 2.5 " gives 2.5; null, "abc" or a comma decimal such as "2,5"
	 * give null, which is also what an unused right term yields.
	 */
	private static Double parse(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
