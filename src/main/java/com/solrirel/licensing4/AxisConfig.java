/*
 * Holds tick and label settings for a chart axis and builds a JavaFX CategoryAxis whose properties
 * are bound to them, so later changes made through configure reach axes already created.
 */
package com.solrirel.licensing4;

import javafx.scene.chart.Axis;
import javafx.scene.chart.CategoryAxis;

public final class AxisConfig extends AxisBase
{
	public AxisConfig (boolean tickMarks, boolean tickLabels, int tickLabelsRotation){
		showTickMarks.set(tickMarks);
		showTickLabels.set(tickLabels);
		super.tickLabelRotation.set(tickLabelsRotation);
	}
	
	/**
	 * Returns this so calls can be chained; the label rotation set in the constructor is left
	 * unchanged.
	 */
	public AxisConfig configure (boolean tickMarks, boolean tickLabels){
		showTickMarks.set(tickMarks);
		showTickLabels.set(tickLabels);
		
		return this;
	}
	
	@Override
	Axis createAxis() {
		final CategoryAxis axis = new CategoryAxis();
		axis.labelProperty().bind(label);
		axis.tickMarkVisibleProperty().bind(showTickMarks);
		axis.tickLabelsVisibleProperty().bind(showTickLabels);
		axis.tickLabelRotationProperty().bind(tickLabelRotation);
		
		return axis;
	}
	
}
