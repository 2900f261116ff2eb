/*
 * Holds one named column of case values with its group, default choice and scale. The static
 * create overloads are the only way to build one; they turn object, double or int arrays into a
 * boxed Object array, which callers read back only through copies.
 */
package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import java.util.Arrays;

import com.solrirel.api.settings.ScaleInformation;

/**
 * One column of case values that a report offers to save as a data file (construct scores,
 * indicator scores, the case index): the group it is listed under, whether it is chosen by
 * default, its name, the values (numbers, texts or null for missing) and its scale.
 */
public final class ConfidenceCalculator {

	private final String group;
	private final boolean selected;
	private final String name;
	private final Object[] values;
	private final ScaleInformation scaleInformation;

	private ConfidenceCalculator(String group, boolean selected, String name, Object[] values,
			ScaleInformation scaleInformation) {
		this.group = group;
		this.selected = selected;
		this.name = name;
		this.values = values;
		this.scaleInformation = scaleInformation;
	}

	public static ConfidenceCalculator create(String group, boolean selected, String name, Object[] values,
			ScaleInformation scaleInformation) {
		// The array is cloned, so later changes to the caller's array do not reach this column;
		// the elements themselves are shared.
		return new ConfidenceCalculator(group, selected, name, values.clone(), scaleInformation);
	}

	public static ConfidenceCalculator create(String group, boolean selected, String name, double[] values,
			ScaleInformation scaleInformation) {
		// Each double is boxed to a Double, so NaN stays a Double NaN rather than becoming null.
		return new ConfidenceCalculator(group, selected, name, Arrays.stream(values).boxed().toArray(), scaleInformation);
	}

	public static ConfidenceCalculator create(String group, boolean selected, String name, int[] values,
			ScaleInformation scaleInformation) {
		// Each int becomes an Integer, so these columns hold Integers rather than Doubles.
		return new ConfidenceCalculator(group, selected, name, Arrays.stream(values).boxed().toArray(), scaleInformation);
	}

	public String getGroup() {
		return group;
	}

	/** True for a column chosen by default. */
	public boolean isSelected() {
		return selected;
	}

	public String getName() {
		return name;
	}

	public Object[] getValues() {
		// A fresh clone on every call keeps the stored array from being changed by callers.
		return values.clone();
	}

	public ScaleInformation getScaleInformation() {
		return scaleInformation;
	}
}
