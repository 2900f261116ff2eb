/*
 * Describes a number axis in one of two modes, fixed when it is built. With bounds, the axis range
 * and tick step are bound to editable properties. Without bounds, the axis fits itself to the
 * data. createAxis makes a new NumberAxis bound to these settings, and tickUnit derives the
 * starting step from the range.
 */
package com.solrirel.licensing4;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;

import lombok.Getter;

/**
 * A number axis: with bounds it shows that range (a manual range the user can change), without
 * them it fits the data.
 */
@Getter
public final class AxisOptions extends AxisBase {
	/**
	 * Chosen by the constructor used. When false, the bound properties below exist but createAxis
	 * does not bind them.
	 */
	private final boolean manualRange;
	private final DoubleProperty lowerBoundProperty = new SimpleDoubleProperty();
	private final DoubleProperty upperBoundProperty = new SimpleDoubleProperty();
	private final DoubleProperty tickUnitProperty = new SimpleDoubleProperty(1);
	private final BooleanProperty showMinorTickMarksProperty = new SimpleBooleanProperty(false);

	public AxisOptions(String label) {
		this.label.set(label);
		this.manualRange = false;
	}

	public AxisOptions(String label, double lowerBound, double upperBound) {
		this.label.set(label);
		this.manualRange = true;
		this.lowerBoundProperty.set(lowerBound);
		this.upperBoundProperty.set(upperBound);
		// The step starts as a round value for the range, and the user can change it later.
		this.tickUnitProperty.set(tickUnit(upperBound - lowerBound));
	}

	/** Sets whether tick marks and tick labels are shown. */
	public AxisOptions configure(boolean tickMarks, boolean tickLabels) {
		showTickMarks.set(tickMarks);
		showTickLabels.set(tickLabels);
		return this;
	}

	@Override
	Axis createAxis() {
		NumberAxis axis = new NumberAxis();
		// Keeps the axis from stretching its range to include zero.
		axis.setForceZeroInRange(false);
		if (manualRange) {
			// Auto-ranging is turned off so the axis does not compute its own range over the bound
			// values.
			axis.setAutoRanging(false);
			axis.lowerBoundProperty().bind(lowerBoundProperty);
			axis.upperBoundProperty().bind(upperBoundProperty);
			axis.tickUnitProperty().bind(tickUnitProperty);
		}
		// Minor ticks start hidden.
		axis.minorTickVisibleProperty().bind(showMinorTickMarksProperty);
		axis.labelProperty().bind(label);
		axis.tickMarkVisibleProperty().bind(showTickMarks);
		axis.tickLabelsVisibleProperty().bind(showTickLabels);
		axis.tickLabelRotationProperty().bind(tickLabelRotation);
		return axis;
	}

	/** A round step that gives about ten ticks over the range. */
	static double tickUnit(double range) {
		// A range that is zero, negative, NaN or infinite gets a step of 1.
		if (!(range > 0) || Double.isInfinite(range)) {
			return 1;
		}
		// Takes the power of ten at or below a tenth of the range. For a range of 37, that is
		// 10^floor(log10 3.7) = 1.
		double step = Math.pow(10, Math.floor(Math.log10(range / 10)));
		double ticks = range / step;
		// A range of 37 gives 37 ticks of size 1, which is more than 20, so the step becomes 2. A
		// range of 60 gives 60 ticks, more than 50, so the step becomes 5. A range of 100 gives a
		// step of 10 with 10 ticks.
		return ticks > 50 ? step * 5 : ticks > 20 ? step * 2 : step;
	}
}
