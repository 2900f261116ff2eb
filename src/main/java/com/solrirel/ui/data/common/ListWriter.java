/*
 * Builds the indicator list and case count of a data file's settings from its columns, profiling
 * each column's values with Commons Math descriptive statistics. It also marks the settings as
 * holding raw cases rather than a covariance matrix.
 */
package com.solrirel.ui.data.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.client.CellValue;
import com.solrirel.client.ZentitleProvider;

/**
 * Writes the columns of a data set into a data file's settings: per column its statistics and
 * chosen scale, and the number of cases.
 */
public final class ListWriter {

	private ListWriter() {
	}

	public static void write(AppSettings settings, List<ZentitleProvider> items) {
		List<IndicatorDetails> indicators = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// The index stored is the column's position in the list.
			indicators.add(describe(i, items.get(i)));
		}
		settings.setIndicators(indicators.toArray(new IndicatorDetails[0]));
		// The case count comes from the first column, so all columns are expected to have the same
		// length; with no columns the count is 0.
		settings.setNumberOfCases(items.isEmpty() ? 0 : items.get(0).getValues().size());
		settings.setCovarianceData(false);
		settings.setIndicatorCovariances(null);
	}

	private static IndicatorDetails describe(int index, ZentitleProvider item) {
		DescriptiveStatistics statistics = new DescriptiveStatistics();
		int missing = 0;
		int strings = 0;
		// Numbers feed the statistics, category cells count as strings, and a cell of neither kind
		// counts as missing. For example, a column holding 1, "x" and one other cell gets one
		// value, one string and one missing value.
		for (CellValue value : item.getValues()) {
			if (value.isNumeric()) {
				statistics.addValue(value.getNumber());
			} else if (value.isCategory()) {
				strings++;
			} else {
				missing++;
			}
		}
		IndicatorDetails details = new IndicatorDetails();
		details.setIndex(index);
		details.setName(item.getName());
		details.setNumberOfRecords(item.getValues().size());
		details.setNumberOfMissingValues(missing);
		details.setNumberOfStrings(strings);
		details.setErrors(new ArrayList<>());
		// A column with no numbers keeps its statistics unset. With the numbers 1, 2, 3 and 4, the
		// mean and the median are both 2.5. Skewness comes out NaN below three numbers, and
		// kurtosis below four.
		if (statistics.getN() > 0) {
			details.setMean(statistics.getMean());
			details.setMedian(statistics.getPercentile(50));
			details.setStandardDeviation(statistics.getStandardDeviation());
			details.setLowestValue(statistics.getMin());
			details.setHighestValue(statistics.getMax());
			details.setSkewNess(statistics.getSkewness());
			details.setKurtosis(statistics.getKurtosis());
		}
		details.setScaleInformation(new ScaleInformation(item.getType(), item.getMinValue(), item.getMaxValue()));
		return details;
	}
}
