/*
 * Menu action that shows or hides the chart property panel. Execute flips the builder's state,
 * while the checked state and the label both follow the builder's expanded property.
 */
package com.solrirel.integrity;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing4.ChartBuilder;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;

import lombok.AllArgsConstructor;

/**
 * an action that can toggle the properties for the selected chart
 */
@AllArgsConstructor
class ChartPropertiesToggle extends MenuAction
{

	private ChartBuilder chartBuilder;

	@Override
	public void execute()
	{
		chartBuilder.toggleChartProperties();
	}

	@Override
	public BooleanExpression getSelectedBinding()
	{
		return chartBuilder.getExpandedProperty();
	}

	@Override
	public StringExpression getTextExpression()
	{
		// The label is rebuilt whenever the expanded property changes: when expanded it offers the
		// hide text, otherwise the show text.
		return Bindings.when(chartBuilder.getExpandedProperty())
			.then(Translation.ReportEditor_hide_chart_properties.translation())
			.otherwise(Translation.ReportEditor_show_chart_properties.translation());
	}

}
