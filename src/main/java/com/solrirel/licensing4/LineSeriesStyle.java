package com.solrirel.licensing4;

import static com.solrirel.licensing9.Translation.UNTRANSLATED;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.solrirel.licensing9.Translation;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

/**
 * Style of a line series: line thickness, color and whether symbols are shown.
 */
public class LineSeriesStyle extends SeriesStyle {
    private final IntegerProperty thickness = new SimpleIntegerProperty();
    private final StringProperty color = new SimpleStringProperty();
    private final BooleanProperty showSymbols = new SimpleBooleanProperty();


    private LineSeriesStyle(String name, DataPoint[] dataPoints) {
        super(name, dataPoints, null);
        showSymbols.set(false);
        thickness.set(1);
        color.set(StyleDefaults.defaultColor());
    }

    @Override
    public void describeProperties(PropertyHolder.PropertyVisitor pv) {
        pv.visit(thickness);
        pv.visit(color);
        pv.visit(showSymbols);
    }

    public IntegerProperty thicknessProperty() {
        return thickness;
    }

    public StringProperty colorProperty() {
        return color;
    }

    public BooleanProperty showSymbolsProperty() {
        return showSymbols;
    }

    public LineSeriesStyle withShowSymbols(boolean show) {
        showSymbols.set(show);
        return this;
    }

    public LineSeriesStyle withThicknessAndColor(int thickness, String color) {
        this.thickness.set(thickness);
        this.color.set(color);
        return this;
    }

    public static LineSeriesStyle create(String name, DataPoint... dataPoints) {
        return new LineSeriesStyle(name, dataPoints);
    }

    @Override
    public StringBinding createStyleBinding() {
        return Bindings.createStringBinding(() -> {
            List<String>  style = new ArrayList<>();

            style.add("-fx-background-radius: 0");
            style.add("-fx-padding: 2px 7px 2px 7px");
            style.add("-fx-background-insets: 0" );
            style.add("-fx-background-color:" + color.get());
            return style.stream().collect( Collectors.joining( ";" ) );
        },  color);
    }

    @Override
    public void applyChartStyle(XYChart chart) {
        StringBinding lineStyleBinding = Bindings.createStringBinding(() -> {
            StringBuilder style = new StringBuilder();
            style.append("-fx-stroke: ").append(color.get()).append(";");
            style.append("-fx-stroke-width: ").append(thickness.get()).append("px;");
            return style.toString();
        }, thickness, color);
        chart.lookupAll(".default-color0.chart-series-line").forEach(node -> node.styleProperty().bind(lineStyleBinding));

        StringBinding symbolColorBinding = Bindings.createStringBinding(() -> {
            StringBuilder style = new StringBuilder();
            style.append("-fx-background-color: ").append(color.get()).append(", white;");
            return style.toString();
        }, color);
        chart.lookupAll(".default-color0.chart-line-symbol").forEach(node -> node.styleProperty().bind(symbolColorBinding));

    }

    @Override
    public void bindSymbols(XYChart chart) {
        assert chart instanceof LineChart;
        LineChart<Object, Object> lineChart = (LineChart) chart;
        lineChart.createSymbolsProperty().bind(showSymbols);
    }

    @Override
    public void describeStyle(ChartCustomizePane pane) {
        pane.addSectionLabel(UNTRANSLATED(getName()));
        pane.addIntegerRow(Translation.charts_line_width, thicknessProperty(), 0, 100, 1);
        pane.addStringRow(Translation.charts_color, colorProperty());
    }
}
