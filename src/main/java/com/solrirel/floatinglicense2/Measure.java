/*
 * Declares one method that turns a model report and its file settings into a single number,
 * leaving the choice of statistic to each implementation.
 */
package com.solrirel.floatinglicense2;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.integrity6.WeightingModelReport;

/**
 * A statistic of a model estimated on a data set, e.g. on one bootstrap sample of the data.
 */
public interface Measure {

	double evaluate(WeightingModelReport data, ModelFileSettings settings);
}
