/*
 * Keeps three JavaFX properties (line width, line colour and fill colour) and binds them into CSS
 * style strings on the nodes the chart created for the series. The customise pane edits these
 * properties and describeProperties hands them to the visitor. Because the styles are bindings, an
 * edit restyles the drawn chart at once. applyChartStyle styles nothing while getDrawnSeries gives
 * null, so it has effect only once the chart has created the series nodes.
 */
package com.solrirel.charts.styles;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.shape.Path;

import com.solrirel.licensing4.ChartCustomizePane;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.licensing4.SeriesStyle;
import com.solrirel.licensing4.StyleDefaults;
import com.solrirel.licensing9.Translation;

/**
 * A series drawn as a filled area under its line (a density curve, a ceiling line's region): the
 * stroke width and colour of the line and the colour of the area. Where a chart draws the series
 * as bars (a histogram's expected counts), the bars take the fill colour.
 */
public class AreaSeriesStyle extends SeriesStyle {

	/**
	 * Line width in pixels, 1 by default; the customise pane limits it to 0..100.
	 */
	private final IntegerProperty thickness = new SimpleIntegerProperty(1);
	private final StringProperty color = new SimpleStringProperty(StyleDefaults.defaultColor());
	private final StringProperty fillColor = new SimpleStringProperty(StyleDefaults.secondaryColor());

	protected AreaSeriesStyle(String name, DataPoint[] dataPoints, String[] categories) {
		super(name, dataPoints, categories);
	}

	public static AreaSeriesStyle create(String name, DataPoint... dataPoints) {
		return new AreaSeriesStyle(name, dataPoints, null);
	}

	/** An area over categories (the labels of the points), e.g. beside the bars of a histogram. */
	public static AreaSeriesStyle createOverCategories(String name, DataPoint... dataPoints) {
		// The categories follow the point order, so point i sits on the category named by its own
		// label.
		String[] categories = new String[dataPoints.length];
		for (int i = 0; i < dataPoints.length; i++) {
			categories[i] = dataPoints[i].getLabel();
		}
		return new AreaSeriesStyle(name, dataPoints, categories);
	}

	public AreaSeriesStyle withColors(String color, String fillColor) {
		this.color.set(color);
		this.fillColor.set(fillColor);
		return this;
	}

	public IntegerProperty thicknessProperty() {
		return thickness;
	}

	public StringProperty colorProperty() {
		return color;
	}

	public StringProperty fillColorProperty() {
		return fillColor;
	}

	@Override
	public void describeProperties(PropertyVisitor pv) {
		pv.visit(thickness);
		pv.visit(color);
		pv.visit(fillColor);
	}

	@Override
	public StringBinding createStyleBinding() {
		// The background style this series reports shows the fill colour, not the line colour.
		return Bindings.createStringBinding(() -> "-fx-background-color:" + fillColor.get(), fillColor);
	}

	@Override
	public void applyChartStyle(XYChart chart) {
		XYChart.Series<?, ?> series = getDrawnSeries();
		if (series == null) {
			return;
		}
		// Built once per call and then bound, so later property changes restyle the nodes without
		// calling this again. The listed properties are what each binding watches.
		StringBinding line = Bindings.createStringBinding(
				() -> "-fx-stroke:" + color.get() + ";-fx-stroke-width:" + thickness.get() + "px;", color, thickness);
		StringBinding fill = Bindings.createStringBinding(() -> "-fx-fill:" + fillColor.get() + ";", fillColor);
		Node node = series.getNode();
		// A Group with two or more children is taken as an area series node, with child 0 the fill
		// and child 1 the line. A bare Path gets only the line style, and any other node stays
		// unstyled here.
		if (node instanceof Group group && group.getChildren().size() >= 2) {
			// an area chart draws the fill first, then the line
			group.getChildren().get(0).styleProperty().bind(fill);
			group.getChildren().get(1).styleProperty().bind(line);
		} else if (node instanceof Path path) {
			path.styleProperty().bind(line);
		}
		for (XYChart.Data<?, ?> data : series.getData()) {
			// Point nodes of a series not drawn as a Path, such as bars, take the fill colour as
			// their bar fill. Each node gets its own binding.
			if (data.getNode() != null && !(node instanceof Path)) {
				data.getNode().styleProperty()
						.bind(Bindings.createStringBinding(() -> "-fx-bar-fill:" + fillColor.get() + ";", fillColor));
			}
		}
	}

	@Override
	public void bindSymbols(XYChart chart) {
		// an area has no symbols
	}

	@Override
	public void describeStyle(ChartCustomizePane pane) {
		pane.addSectionLabel(UNTRANSLATED(getName()));
		// The width row allows 0 to 100 in steps of 1.
		pane.addIntegerRow(Translation.charts_line_width, thickness, 0, 100, 1);
		pane.addStringRow(Translation.charts_line_color, color);
		pane.addStringRow(Translation.charts_fill_color, fillColor);
	}
}
