/*
 * Describes one report chart and its editable look. A Builder collects the type, titles, axes and
 * series. The constructor records the initial values of all editable properties as defaults.
 * describeProperties lists those properties for the defaults snapshot, for restoreDefaults and for
 * other visitors. The static build draws a new JavaFX chart whose look is bound to these
 * properties, so every drawn copy follows edits made in the properties pane. applyStyles then
 * binds series styling once the chart has nodes.
 */
package com.solrirel.licensing4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;

import lombok.Getter;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;
import com.solrirel.api.preferences.ChartType;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * A chart of a report: its kind, titles, axes and series, and the settings of its look the user
 * can change in the chart properties pane ({@link ChartCustomizePane}). Each call of
 * {@link #build(ChartBuilder)} draws a new chart bound to these settings.
 */
@Getter
public class ChartBuilder implements LicenseStatusSource, PropertyHolder {

	/** A part of the chart properties pane a chart adds for its own settings. */
	public interface ChartOption {
		/**
		 * Lets the pane be extended per chart without the pane knowing each chart type.
		 */
		void apply(ChartCustomizePane pane);
	}

	private final ChartType chartGroup;
	private final LocalizedMessage title;
	private final LocalizedMessage subtitle;
	private final AxisBase xAxis;
	private final AxisBase yAxis;
	/**
	 * The same list as the Builder's, not a copy.
	 */
	private final List<SeriesStyle> series;
	private final List<ChartOption> options = new ArrayList<>();
	/** Whether the chart properties pane is shown beside the chart. */
	private final BooleanProperty expandedProperty = new SimpleBooleanProperty(false);
	private final BooleanProperty showLegendProperty;
	private final BooleanProperty horizontalGridLineProperty = new SimpleBooleanProperty(true);
	private final BooleanProperty verticalGridLineProperty = new SimpleBooleanProperty(true);
	private final BooleanProperty horizontalZeroLineProperty = new SimpleBooleanProperty(false);
	private final BooleanProperty verticalZeroLineProperty = new SimpleBooleanProperty(false);
	/** The values of the settings as the chart was made, for restoreDefaults. */
	private final Map<Property<?>, Object> defaults = new HashMap<>();

	private ChartBuilder(Builder builder) {
		this.chartGroup = builder.type;
		this.title = builder.title;
		this.subtitle = builder.subtitle;
		this.xAxis = builder.xAxis;
		this.yAxis = builder.yAxis;
		this.series = builder.series;
		// The legend starts shown only when withLegend was called on the builder.
		this.showLegendProperty = new SimpleBooleanProperty(builder.legend);
		// Each series adds its style section to the pane through a method reference to
		// describeStyle.
		series.forEach(s -> options.add(s::describeStyle));
		// Runs last, after every property has its starting value, so the snapshot holds the values
		// the chart was made with.
		describeProperties(property -> defaults.put(property, property.getValue()));
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public boolean isError() {
		// charts are the first kind of report item (BookingGroup.listCharts)
		return true;
	}

	@Override
	public LocalizedMessage getStatusMessage() {
		// The chart's title also serves as its status message, and is null when no title was set.
		return title;
	}

	public void toggleChartProperties() {
		// Flips whether the properties pane is shown.
		expandedProperty.set(!expandedProperty.get());
	}

	@Override
	public void describeProperties(PropertyVisitor pv) {
		// The order is chart-wide settings, then each present axis, then number-axis extras, then
		// each series. Both the defaults snapshot and restoreDefaults walk this same order.
		pv.visit(showLegendProperty);
		pv.visit(horizontalGridLineProperty);
		pv.visit(verticalGridLineProperty);
		pv.visit(horizontalZeroLineProperty);
		pv.visit(verticalZeroLineProperty);
		for (AxisBase axis : new AxisBase[] { xAxis, yAxis }) {
			// A missing axis adds nothing, so charts built with default axes expose no axis
			// settings.
			if (axis != null) {
				pv.visit(axis.getLabelProperty());
				pv.visit(axis.getShowTickMarksProperty());
				pv.visit(axis.getShowTickLabelsProperty());
				pv.visit(axis.getTickLabelRotationProperty());
				// Only number axes with their own settings add range, tick unit and minor ticks.
				if (axis instanceof AxisOptions options) {
					pv.visit(options.getLowerBoundProperty());
					pv.visit(options.getUpperBoundProperty());
					pv.visit(options.getTickUnitProperty());
					pv.visit(options.getShowMinorTickMarksProperty());
				}
			}
		}
		series.forEach(s -> s.describeProperties(pv));
	}

	/**
	 * Sets which grid lines and zero lines the chart shows, as part of making it: these values are
	 * also the ones {@link #restoreDefaults()} goes back to.
	 */
	public ChartBuilder configure(boolean horizontalGridLines, boolean verticalGridLines, boolean horizontalZeroLine,
			boolean verticalZeroLine) {
		horizontalGridLineProperty.set(horizontalGridLines);
		verticalGridLineProperty.set(verticalGridLines);
		horizontalZeroLineProperty.set(horizontalZeroLine);
		verticalZeroLineProperty.set(verticalZeroLine);
		// Overwrites the snapshot taken in the constructor, so restoreDefaults goes back to these
		// values.
		defaults.put(horizontalGridLineProperty, horizontalGridLines);
		defaults.put(verticalGridLineProperty, verticalGridLines);
		defaults.put(horizontalZeroLineProperty, horizontalZeroLine);
		defaults.put(verticalZeroLineProperty, verticalZeroLine);
		return this;
	}

	/** Sets the chart's settings back to how the chart was made. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void restoreDefaults() {
		describeProperties(property -> {
			// A property with no recorded default is left unchanged.
			if (defaults.containsKey(property)) {
				((Property) property).setValue(defaults.get(property));
			}
		});
	}

	/**
	 * Draws the chart: bars for bar charts and histograms, points for scatter plots and the
	 * importance-performance map, lines for the others.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static XYChart build(ChartBuilder chart) {
		boolean bars = chart.chartGroup == ChartType.BARCHART || chart.chartGroup == ChartType.HISTOGRAM;
		// A missing x axis becomes a CategoryAxis for bar charts and a NumberAxis otherwise. For
		// example, BARCHART without an x axis gets a CategoryAxis, and X_VS_Y gets a NumberAxis.
		Axis x = chart.xAxis != null ? chart.xAxis.createAxis() : bars ? new CategoryAxis() : new NumberAxis();
		// The axis settings create a new axis on each call, so each drawn chart has its own axis
		// bound to the shared settings.
		Axis y = chart.yAxis != null ? chart.yAxis.createAxis() : new NumberAxis();
		XYChart node;
		if (bars) {
			node = new BarChart(x, y);
		} else if (chart.chartGroup == ChartType.X_VS_Y || chart.chartGroup == ChartType.IPMA) {
			node = new ScatterChart(x, y);
		} else {
			node = new LineChart(x, y);
		}
		// Animation is switched off for the drawn chart.
		node.setAnimated(false);
		// With no title the chart shows none.
		if (chart.title != null) {
			node.setTitle(chart.title.translation());
		}
		// These are bindings, not copies of values, so toggles in the pane change every chart
		// drawn from this builder.
		node.legendVisibleProperty().bind(chart.showLegendProperty);
		node.horizontalGridLinesVisibleProperty().bind(chart.horizontalGridLineProperty);
		node.verticalGridLinesVisibleProperty().bind(chart.verticalGridLineProperty);
		node.horizontalZeroLineVisibleProperty().bind(chart.horizontalZeroLineProperty);
		node.verticalZeroLineVisibleProperty().bind(chart.verticalZeroLineProperty);
		for (SeriesStyle s : chart.series) {
			// Each call creates a fresh series, so charts drawn from one builder do not share
			// series objects.
			node.getData().add(s.createSeries());
		}
		return node;
	}

	/** Binds the look of the drawn chart's nodes to the series styles, once the chart is laid out. */
	public void applyStyles(XYChart node) {
		for (SeriesStyle s : series) {
			// Symbol binding is done only for line charts; every chart type gets the series' chart
			// style.
			if (node instanceof LineChart) {
				s.bindSymbols(node);
			}
			s.applyChartStyle(node);
		}
	}

	public static final class Builder {
		/**
		 * A type that is never set stays null and is drawn as a line chart.
		 */
		private ChartType type;
		private LocalizedMessage title;
		private LocalizedMessage subtitle;
		private AxisBase xAxis;
		private AxisBase yAxis;
		private final List<SeriesStyle> series = new ArrayList<>();
		/**
		 * False unless withLegend is called.
		 */
		private boolean legend;

		private Builder() {
		}

		public Builder type(ChartType type) {
			this.type = type;
			return this;
		}

		public Builder title(LocalizedMessage title) {
			this.title = title;
			return this;
		}

		public Builder subtitle(LocalizedMessage subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder xAxis(AxisBase axis) {
			this.xAxis = axis;
			return this;
		}

		public Builder yAxis(AxisBase axis) {
			this.yAxis = axis;
			return this;
		}

		public Builder addSeries(SeriesStyle style) {
			series.add(style);
			return this;
		}

		public Builder withLegend() {
			this.legend = true;
			return this;
		}

		public ChartBuilder build() {
			// Every setter returns the same Builder, so calls can be chained before build.
			return new ChartBuilder(this);
		}
	}
}
