/*
 * Saves the look of one bar chart as ChartPreferences through the BARCHART config and applies it
 * to a second, fresh bar chart. It also checks that restoreDefaults undoes preferences applied to
 * a chart. barChart builds a new chart on each call, so the changed values are expected to reach
 * the second chart through the saved preferences.
 */
package com.solrirel.api.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.solrirel.charts.styles.BarSeriesStyle;
import com.solrirel.licensing4.AxisConfig;
import com.solrirel.licensing4.AxisOptions;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.DataPoint;

class ChartTypeTest {

	private static ChartBuilder barChart() {
		return ChartBuilder.builder().type(ChartType.BARCHART).xAxis(new AxisConfig(true, true, 45))
				.yAxis(new AxisOptions("f²").configure(true, true))
				.addSeries(BarSeriesStyle.create("f²", new DataPoint(0, 0.2, "A -> B"), new DataPoint(1, 0.01, "A -> C")))
				.build();
	}

	@Test
	void savedLookOfAChartKindAppliesToAnotherChartOfThatKind() {
		ChartBuilder styled = barChart();
		BarSeriesStyle bars = (BarSeriesStyle) styled.getSeries().get(0);
		// The series colour, the bar gap and the x-axis tick labels are moved away from what
		// barChart sets, so each can be seen to carry over.
		bars.barColorProperty().set("#123456");
		bars.barGapProperty().set(7);
		styled.getXAxis().getShowTickLabelsProperty().set(false);

		ChartPreferences saved = ChartType.BARCHART.getConfig().buildPreferences(styled);
		ChartBuilder other = barChart();
		ChartType.BARCHART.getConfig().applyTo(other, saved);

		BarSeriesStyle otherBars = (BarSeriesStyle) other.getSeries().get(0);
		assertEquals(ChartType.BARCHART, saved.getChartGroup());
		assertEquals("#123456", otherBars.barColorProperty().get());
		assertEquals(7, otherBars.barGapProperty().get());
		assertFalse(other.getXAxis().getShowTickLabelsProperty().get());
	}

	@Test
	void restoringDefaultsUndoesAppliedPreferences() {
		ChartBuilder chart = barChart();
		// Preferences built by hand, with keys for the first bar series' colour and the x-axis
		// tick marks.
		ChartPreferences preferences = ChartPreferences.builder().setChartGroup2(ChartType.BARCHART)
				.putString("BAR_0_COLOR", "#ff0000").putBoolean("X_AXIS_SHOW_TICK_MARKS", false).build();
		// The default colour, read before anything is applied, is what restoreDefaults must bring
		// back.
		String before = ((BarSeriesStyle) chart.getSeries().get(0)).barColorProperty().get();

		ChartType.BARCHART.getConfig().applyTo(chart, preferences);
		chart.restoreDefaults();

		assertEquals(before, ((BarSeriesStyle) chart.getSeries().get(0)).barColorProperty().get());
		// The tick marks return to shown even though the preferences had turned them off.
		assertEquals(true, chart.getXAxis().getShowTickMarksProperty().get());
	}
}
