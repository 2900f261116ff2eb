/*
 * Holds the axis settings every chart axis shares, as JavaFX properties. Axes that subclasses
 * create bind to these properties, and the chart properties pane edits them. Because each drawn
 * chart binds to the same instances, one change reaches every chart drawn from these settings.
 */
package com.solrirel.licensing4;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.chart.Axis;

/**
 * The settings of a chart axis a user can change: label, tick marks, tick labels and their
 * rotation. Each chart drawn from them is bound to them.
 */
public abstract class AxisBase {
	protected final StringProperty label = new SimpleStringProperty();
	/**
	 * Tick marks and tick labels start shown, and the rotation starts at 0 degrees.
	 */
	protected final BooleanProperty showTickMarks = new SimpleBooleanProperty(true);
	protected final BooleanProperty showTickLabels = new SimpleBooleanProperty(true);
	protected final IntegerProperty tickLabelRotation = new SimpleIntegerProperty();

	/**
	 * The getters return the live properties, not copies of their values, so edits and resets
	 * reach the bound axes.
	 */
	public StringProperty getLabelProperty() {
		return label;
	}

	public BooleanProperty getShowTickMarksProperty() {
		return showTickMarks;
	}

	public BooleanProperty getShowTickLabelsProperty() {
		return showTickLabels;
	}

	public IntegerProperty getTickLabelRotationProperty() {
		return tickLabelRotation;
	}

	/** A new axis of a chart, bound to these settings. */
	abstract Axis createAxis();
}
