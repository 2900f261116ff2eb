/*
 * A SeriesStyle that draws each point as a symbol built from three observable properties: shape,
 * size and colour. Once the chart has drawn the series, applyChartStyle binds every point node's
 * style to those properties and installs a tooltip with the point's values. A point's own shape or
 * colour takes precedence over the series properties. createStyleBinding does the same for the
 * legend box. describeStyle puts the three properties into the customise pane, so edits there
 * restyle the chart live.
 */
package com.solrirel.licensing4;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;

import com.solrirel.licensing9.Translation;

/**
 * A series of points drawn as symbols: the symbol's shape, size and colour. A point that brings
 * its own shape and colour (the constructs of an importance-performance map) keeps them; its label
 * and values show in a tooltip.
 */
public class ScatterSeries extends SeriesStyle {

	private final ObjectProperty<SymbolShape> dotType = new SimpleObjectProperty<>(SymbolShape.CIRCLE);
	private final IntegerProperty dotSize = new SimpleIntegerProperty(4);
	private final StringProperty dotColor = new SimpleStringProperty(StyleDefaults.defaultColor());
	/** Decimals of the values in the tooltips. */
	private int decimals = 3;

	private ScatterSeries(String name, DataPoint[] dataPoints) {
		// Null categories: the points are placed by their number x values.
		super(name, dataPoints, null);
	}

	public static ScatterSeries create(String name, DataPoint... dataPoints) {
		return new ScatterSeries(name, dataPoints);
	}

	public ScatterSeries withSymbol(SymbolShape shape, String color, int size) {
		dotType.set(shape);
		dotColor.set(color);
		dotSize.set(size);
		return this;
	}

	public ScatterSeries withDecimals(int decimals) {
		this.decimals = decimals;
		return this;
	}

	public ObjectProperty<SymbolShape> getDotType() {
		return dotType;
	}

	public IntegerProperty getDotSize() {
		return dotSize;
	}

	public StringProperty getDotColor() {
		return dotColor;
	}

	@Override
	public void describeProperties(PropertyVisitor pv) {
		// The visitor sees only the three symbol properties; decimals is not among them.
		pv.visit(dotType);
		pv.visit(dotSize);
		pv.visit(dotColor);
	}

	@Override
	public StringBinding createStyleBinding() {
		return Bindings.createStringBinding(() -> symbolStyle(dotType.get(), dotColor.get(), dotSize.get()), dotType,
				dotColor, dotSize);
	}

	@Override
	public void applyChartStyle(XYChart chart) {
		XYChart.Series<?, ?> series = getDrawnSeries();
		if (series == null) {
			return;
		}
		DataPoint[] points = getDataPoints();
		// Nodes and points are matched by index, stopping at the shorter list. A point whose node
		// has not been created yet is skipped.
		for (int i = 0; i < series.getData().size() && i < points.length; i++) {
			Node node = series.getData().get(i).getNode();
			if (node == null) {
				continue;
			}
			DataPoint point = points[i];
			// Binding rather than setting keeps each symbol following later changes to the series
			// properties. A point's own shape and colour, when present, stay fixed.
			node.styleProperty().bind(Bindings.createStringBinding(
					() -> symbolStyle(point.getShape() != null ? point.getShape() : dotType.get(),
							point.getColor() != null ? point.getColor() : dotColor.get(), dotSize.get()),
					dotType, dotColor, dotSize));
			// With 3 decimals the format is %.3f, so a point at (1.5, 2) shows as (1.500, 2.000),
			// after its label if it has one. The decimal separator follows the default locale.
			String format = "%." + decimals + "f";
			String values = "(" + String.format(format, point.getX()) + ", " + String.format(format, point.getY()) + ")";
			Tooltip.install(node, new Tooltip(point.getLabel() != null ? point.getLabel() + " " + values : values));
		}
	}

	@Override
	public void bindSymbols(XYChart chart) {
		// a scatter series always shows its symbols
	}

	@Override
	public void describeStyle(ChartCustomizePane pane) {
		pane.addSectionLabel(UNTRANSLATED(getName()));
		pane.addColorRow(Translation.charts_shape, dotType);
		pane.addIntegerRow(Translation.charts_size, dotSize, 1, 20, 1);
		pane.addStringRow(Translation.charts_color, dotColor);
	}

	private static String symbolStyle(SymbolShape shape, String color, int size) {
		// A null shape falls back to a circle.
		return (shape != null ? shape : SymbolShape.CIRCLE).getStyle(color, size);
	}
}
