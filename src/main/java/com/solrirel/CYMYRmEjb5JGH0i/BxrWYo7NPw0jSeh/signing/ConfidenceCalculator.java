package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import com.solrirel.api.settings.ScaleInformation;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One column of case values a report offers for a new data file (scores, residuals, weights):
 * the group it is listed under, whether it is chosen at first, its name, its values and scale.
 */
@Getter
@AllArgsConstructor(staticName = "create")
public final class ConfidenceCalculator {
	private final String group;
	private final boolean selected;
	private final String name;
	private final double[] values;
	private final ScaleInformation scaleInformation;
}
