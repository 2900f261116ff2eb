/*
 * The base for series looks. It holds a series' name, points and optional category labels, and
 * turns them into a JavaFX series. It remembers the last series it made, so subclasses can style
 * that series' nodes once the chart has drawn them. Subclasses supply the legend style, the node
 * styling, the symbol binding and the rows for the customise pane.
 */
package com.solrirel.licensing4;

import javafx.beans.binding.StringBinding;
import javafx.scene.chart.XYChart;

/**
 * A named data series of a chart with its look (colour, line, symbols, bars), which the chart
 * properties pane lets the user change.
 */
public abstract class SeriesStyle implements PropertyHolder {
	private final String name;
	private final DataPoint[] dataPoints;
	/** The x values of a category chart, one a point; null for a number x axis. */
	private final String[] categories;
	/** The chart series last drawn from this style, whose nodes applyChartStyle styles. */
	private XYChart.Series<?, ?> drawn;

	protected SeriesStyle(String name, DataPoint[] dataPoints, String[] categories) {
		this.name = name;
		// The arrays are kept as passed, not copied. createSeries reads categories by point index,
		// so categories needs at least one entry per point.
		this.dataPoints = dataPoints;
		this.categories = categories;
	}

	public String getName() {
		return name;
	}

	public DataPoint[] getDataPoints() {
		return dataPoints;
	}

	public String[] getCategories() {
		return categories;
	}

	/** The series as a chart series: x as category text where there are categories. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public XYChart.Series createSeries() {
		XYChart.Series series = new XYChart.Series();
		series.setName(name);
		for (int i = 0; i < dataPoints.length; i++) {
			// The cast boxes x, so the conditional yields an Object: a category String or a
			// Double.
			Object x = categories != null ? categories[i] : (Object) dataPoints[i].getX();
			series.getData().add(new XYChart.Data(x, dataPoints[i].getY()));
		}
		// Each call replaces the remembered series, so applyChartStyle styles only the latest
		// drawing.
		drawn = series;
		return series;
	}

	/** The chart series last drawn from this style, null before the first. */
	protected XYChart.Series<?, ?> getDrawnSeries() {
		return drawn;
	}

	/** The style of the colour box of the series in the legend. */
	public abstract StringBinding createStyleBinding();

	/** Binds the look of the series' nodes in the drawn chart to this style. */
	public abstract void applyChartStyle(XYChart chart);

	/** Binds whether the chart draws symbols for its points. */
	public abstract void bindSymbols(XYChart chart);

	/** Adds the rows of this style to the chart properties pane. */
	public abstract void describeStyle(ChartCustomizePane pane);
}
