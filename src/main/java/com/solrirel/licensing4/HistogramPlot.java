/*
 * Builds the whole histogram in one static call that returns a configured ChartBuilder. It drops
 * NaNs, sorts the remaining values, splits their range into bins and counts the values in each. It
 * then pairs those bar counts with an area series of the expected normal counts, both placed at
 * the bin midpoints.
 */
package com.solrirel.licensing4;

import java.util.Arrays;

import com.solrirel.api.preferences.ChartType;
import com.solrirel.charts.styles.AreaSeriesStyle;
import com.solrirel.charts.styles.BarSeriesStyle;
import com.solrirel.licensing9.Translation;
import com.solrirel.math.util.Distributions;

/**
 * The histogram of a sample: the counts of the values in equal bins (Sturges' rule: 1 + log2 n
 * bins) as bars, and beside them the counts a normal distribution with the sample's mean and
 * standard deviation expects in each bin.
 */
public final class HistogramPlot {

	private HistogramPlot() {
	}

	/**
	 * @param values the sample; missing values (NaN) are left out
	 * @param title the chart's title
	 * @param name the name of the variable, shown as the x axis label and series name; may be null
	 */
	public static ChartBuilder create(double[] values, String title, String name) {
		double[] sample = Arrays.stream(values).filter(v -> !Double.isNaN(v)).sorted().toArray();
		int n = sample.length;
		// For n = 10: log2 10 is about 3.32, rounded up to 4, plus 1 gives 5 bins. An empty sample
		// still gets one bin, since log2 1 is 0.
		int bins = Math.max(1, (int) Math.ceil(Math.log(Math.max(n, 1)) / Math.log(2)) + 1);
		double min = n > 0 ? sample[0] : 0;
		double max = n > 0 ? sample[n - 1] : 0;
		// When all values are equal, or the sample is empty, the width is 1, so every value falls
		// in bin 0.
		double width = max > min ? (max - min) / bins : 1;
		int[] counts = new int[bins];
		for (double v : sample) {
			// The maximum would land at index bins, so min clamps it into the last bin. For
			// example, with min 0, max 10 and 5 bins the width is 2: the value 10 gives 5, which
			// is clamped to 4.
			counts[Math.min(bins - 1, (int) ((v - min) / width))]++;
		}
		double mean = Arrays.stream(sample).average().orElse(0);
		// Sample standard deviation with divisor n - 1; a single value gives 0.
		double sd = n > 1 ? Math.sqrt(Arrays.stream(sample).map(v -> (v - mean) * (v - mean)).sum() / (n - 1)) : 0;

		DataPoint[] bars = new DataPoint[bins];
		DataPoint[] normal = new DataPoint[bins];
		for (int i = 0; i < bins; i++) {
			double lower = min + i * width;
			double upper = lower + width;
			String label = String.format("%.3f", lower + width / 2);
			bars[i] = new DataPoint(lower + width / 2, counts[i], label);
			// n times the normal probability of the bin, from the standard normal CDF at the
			// standardised bin edges. With sd 0 the curve is flat at 0.
			double expected = sd > 0
					? n * (Distributions.normalCdf((upper - mean) / sd) - Distributions.normalCdf((lower - mean) / sd))
					: 0;
			normal[i] = new DataPoint(lower + width / 2, expected, label);
		}
		String series = name != null ? name : title;
		AxisConfig xAxis = new AxisConfig(true, true, 45);
		// Without a name the axis label is empty, while the series name falls back to the title.
		xAxis.getLabelProperty().set(name != null ? name : "");
		return ChartBuilder.builder()
				.type(ChartType.HISTOGRAM)
				.title(Translation.UNTRANSLATED(title))
				.xAxis(xAxis)
				.yAxis(new AxisOptions(Translation.BootstrappingAlgorithm_frequency.translation()).configure(true, true))
				.addSeries(BarSeriesStyle.create(series, bars))
				.addSeries(AreaSeriesStyle.createOverCategories(String.format("N(%.3f, %.3f)", mean, sd), normal))
				.build()
				.configure(true, false, true, false);
	}
}
