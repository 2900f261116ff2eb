/*
 * Styles a bar series. The bar colour, the threshold colour and the two gaps are JavaFX properties
 * that applyChartStyle binds into the BarChart and into each bar's CSS. The categories come from
 * the point labels and are fixed at construction. The threshold is a plain field, so it takes
 * effect only if withThreshold runs before applyChartStyle, which reads it once per bar.
 * describeStyle also reads it and offers the threshold colour only when a threshold is set.
 */
package com.solrirel.charts.styles;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;

import com.solrirel.licensing4.ChartCustomizePane;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.licensing4.SeriesStyle;
import com.solrirel.licensing4.StyleDefaults;
import com.solrirel.licensing9.Translation;

/**
 * A series of bars, one a category (the labels of the points). Bars whose value is below the
 * threshold of the series (e.g. 0.15 for f²) take the threshold colour; the gaps between the bars
 * and between the categories are set in pixels.
 */
public class BarSeriesStyle extends SeriesStyle {

	private final StringProperty barColor = new SimpleStringProperty(StyleDefaults.defaultColor());
	private final StringProperty belowThresholdColor = new SimpleStringProperty(StyleDefaults.secondaryColor());
	/**
	 * Pixel gaps between the bars of one category and between categories; both are bound to the
	 * chart, and the pane limits them to 0..100.
	 */
	private final IntegerProperty barGap = new SimpleIntegerProperty(4);
	private final IntegerProperty categoryGap = new SimpleIntegerProperty(10);
	/** Values below it are drawn in the threshold colour; minus infinity marks none. */
	private double threshold = Double.NEGATIVE_INFINITY;

	protected BarSeriesStyle(String name, DataPoint[] dataPoints) {
		// categories is static because it must run before super, which receives the computed
		// labels.
		super(name, dataPoints, categories(dataPoints));
	}

	/** The categories are the labels of the points (their x value where a point has none). */
	public static BarSeriesStyle create(String name, DataPoint... dataPoints) {
		return new BarSeriesStyle(name, dataPoints);
	}

	public BarSeriesStyle withThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	public BarSeriesStyle withColor(String color) {
		barColor.set(color);
		return this;
	}

	public double getThreshold() {
		return threshold;
	}

	public StringProperty barColorProperty() {
		return barColor;
	}

	public StringProperty belowThresholdColorProperty() {
		return belowThresholdColor;
	}

	public IntegerProperty barGapProperty() {
		return barGap;
	}

	public IntegerProperty categoryGapProperty() {
		return categoryGap;
	}

	@Override
	public void describeProperties(PropertyVisitor pv) {
		pv.visit(barColor);
		pv.visit(belowThresholdColor);
		pv.visit(barGap);
		pv.visit(categoryGap);
	}

	@Override
	public StringBinding createStyleBinding() {
		return Bindings.createStringBinding(() -> "-fx-background-color:" + barColor.get(), barColor);
	}

	@Override
	public void applyChartStyle(XYChart chart) {
		// The gaps belong to the whole chart, so they are bound only when the chart is a BarChart.
		// They are bound before the series check, so they apply even when no series is drawn.
		if (chart instanceof BarChart<?, ?> bars) {
			bars.barGapProperty().bind(barGap);
			bars.categoryGapProperty().bind(categoryGap);
		}
		XYChart.Series<?, ?> series = getDrawnSeries();
		if (series == null) {
			return;
		}
		DataPoint[] points = getDataPoints();
		// Bar i takes point i, and the loop stops at the shorter of the two lists, so surplus bars
		// or points are left unstyled.
		for (int i = 0; i < series.getData().size() && i < points.length; i++) {
			Node node = series.getData().get(i).getNode();
			if (node != null) {
				// Uses a strict comparison: with threshold 0.15, a bar of 0.1 takes the threshold
				// colour while 0.15 and 0.2 take the bar colour. With the default of minus
				// infinity, no bar is below.
				boolean below = points[i].getY() < threshold;
				// The binding watches both colours, so colour edits in the pane show at once,
				// whichever colour the bar uses.
				node.styleProperty().bind(Bindings.createStringBinding(
						() -> "-fx-bar-fill:" + (below ? belowThresholdColor.get() : barColor.get()), barColor,
						belowThresholdColor));
			}
		}
	}

	@Override
	public void bindSymbols(XYChart chart) {
		// bars have no symbols
	}

	@Override
	public void describeStyle(ChartCustomizePane pane) {
		pane.addSectionLabel(UNTRANSLATED(getName()));
		pane.addStringRow(Translation.charts_color, barColor);
		// The threshold colour row appears only when a threshold other than minus infinity was
		// set.
		if (threshold != Double.NEGATIVE_INFINITY) {
			pane.addStringRow(Translation.charts_treshold_color, belowThresholdColor);
		}
		pane.addIntegerRow(Translation.charts_gaps, barGap, 0, 100, 1);
		pane.addIntegerRow(Translation.charts_category_gap, categoryGap, 0, 100, 1);
	}

	private static String[] categories(DataPoint[] points) {
		String[] categories = new String[points.length];
		for (int i = 0; i < points.length; i++) {
			// A point without a label falls back to String.valueOf of its x value.
			categories[i] = points[i].getLabel() != null ? points[i].getLabel() : String.valueOf(points[i].getX());
		}
		return categories;
	}
}
