/*
 * Each chart type holds a ChartPreferenceMapper that ties string preference keys to accessors on a
 * chart's axes and series. Each mapper is built once, when the enum initializes, by a factory
 * method that starts a builder and always adds the axis keys first. It then calls per-series
 * helpers with a zero-based index. That index is used both in the key, as prefix + index + suffix,
 * and as the position in chart.getSeries(). The suppliers cast the series at that position to a
 * fixed style type, so the series list of a chart must match the order the factory declares.
 * fromTransportableString reverses toTransportableString.
 */
package com.solrirel.api.preferences;

import com.solrirel.Settings;
import com.solrirel.charts.styles.AreaSeriesStyle;
import com.solrirel.licensing4.AxisOptions;
import com.solrirel.charts.styles.BarSeriesStyle;
import com.solrirel.licensing4.ChartPreferenceMapper;
import com.solrirel.licensing4.ChartPreferenceMapper.ChartPreferenceMapperBuilder;
import com.solrirel.licensing4.LineSeriesStyle;
import com.solrirel.licensing4.ScatterSeries;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
@AllArgsConstructor
public enum ChartType implements Settings {
  /**
   * HISTOGRAM puts bar keys on series 0 and area keys on series 1, so its chart must list a
   * BarSeriesStyle first and an AreaSeriesStyle second. Otherwise the cast inside a supplier fails
   * with ClassCastException when that supplier runs.
   */
  HISTOGRAM(histogramConfig()),
  NCA(ncaConfig()),
  BARCHART(barchartConfig()),
  IPMA(ipmaConfig()),
  /**
   * The argument is the number of line series: 2 registers LINE_0_ and LINE_1_ keys, and 3 also
   * registers LINE_2_ keys.
   */
  SLOPE_2WAY(slopeConfig(2)),
  SLOPE_3WAY(slopeConfig(3)),
  X_VS_Y(xVsYConfig()),
  QQ(qqConfig());

  /**
   * Set through the Lombok all-args constructor from each constant's factory result and read
   * through the generated getConfig.
   */
  private ChartPreferenceMapper config;

  /**
   * xMinor is false here, so no X_AXIS_SHOW_MINOR_TICK_MARKS key is added, and the X axis is never
   * cast to AxisOptions.
   */
  private static ChartPreferenceMapper histogramConfig() {
    ChartPreferenceMapperBuilder mapperBuilder = ChartPreferenceMapper.builder();
    addAxisProperties(mapperBuilder, false, true);
    addBarProperties(mapperBuilder, 0);
    addAreaProperties(mapperBuilder, 1);
    return mapperBuilder.build();
  }

  /**
   * Two line series are added, at indices 0 and 1, so both of the first two series must be
   * LineSeriesStyle.
   */
  private static ChartPreferenceMapper qqConfig() {
    ChartPreferenceMapperBuilder mapperBuilder = ChartPreferenceMapper.builder();
    addAxisProperties(mapperBuilder, true, true);
    addLineProperties(mapperBuilder, 0);
    addLineProperties(mapperBuilder, 1);
    return mapperBuilder.build();
  }

  private static ChartPreferenceMapper xVsYConfig() {
    ChartPreferenceMapperBuilder mapperBuilder = ChartPreferenceMapper.builder();
    addAxisProperties(mapperBuilder, true, true);
    addScatterProperties(mapperBuilder, 0);
    return mapperBuilder.build();
  }

  /**
   * The two area series take indices 0 and 1, which leaves the scatter series at index 2. Its keys
   * therefore start with SCATTER_2_.
   */
  private static ChartPreferenceMapper ncaConfig() {
    ChartPreferenceMapperBuilder mapperBuilder = ChartPreferenceMapper.builder();
    addAxisProperties(mapperBuilder, true, true);

    addAreaProperties(mapperBuilder, 0);
    addAreaProperties(mapperBuilder, 1);
    addScatterProperties(mapperBuilder, 2);

    return mapperBuilder.build();
  }

  private static ChartPreferenceMapper barchartConfig() {
    ChartPreferenceMapperBuilder mapperBuilder = ChartPreferenceMapper.builder();
    addAxisProperties(mapperBuilder, false, true);
    addBarProperties(mapperBuilder, 0);
    return mapperBuilder.build();
  }

  private static ChartPreferenceMapper ipmaConfig() {
    ChartPreferenceMapperBuilder mapperBuilder = ChartPreferenceMapper.builder();
    addAxisProperties(mapperBuilder, true, true);
    addScatterProperties(mapperBuilder, 0);
    return mapperBuilder.build();
  }

  /**
   * The loop runs from 0 to series - 1, so a count of 0 or less adds only the axis keys.
   */
  private static ChartPreferenceMapper slopeConfig(int series) {
    ChartPreferenceMapperBuilder mapperBuilder = ChartPreferenceMapper.builder();
    addAxisProperties(mapperBuilder, true, true);

    for (int i = 0; i < series; i++) {
      addLineProperties(mapperBuilder, i);
    }

    return mapperBuilder.build();
  }

  /**
   * series is captured by each lambda and used both in the key and as the list position. For
   * series 1 this registers LINE_1_WIDTH, LINE_1_COLOR and LINE_1_SHOW_SYMBOLS, each reading
   * chart.getSeries().get(1).
   */
  private static void addLineProperties(ChartPreferenceMapperBuilder builder, int series) {
    String prefix = "LINE_" + series + "_";

    builder.addIntegerSupplier(
            prefix + "WIDTH",
            chart -> (((LineSeriesStyle) chart.getSeries().get(series)).thicknessProperty()));

    builder.addStringSupplier(
            prefix + "COLOR",
            chart -> (((LineSeriesStyle) chart.getSeries().get(series)).colorProperty()));

    builder.addBooleanSupplier(
            prefix + "SHOW_SYMBOLS",
            chart -> (((LineSeriesStyle) chart.getSeries().get(series)).showSymbolsProperty()));
  }

  private static void addScatterProperties(ChartPreferenceMapperBuilder builder, int series) {
    String prefix = "SCATTER_" + series + "_";

    // Unlike the other helpers, scatter suppliers call plain getters instead of *Property methods.
    builder.addDotTypeSupplier(
            prefix + "DOT_TYPE",
            chart -> ((ScatterSeries) chart.getSeries().get(series)).getDotType());
    builder.addIntegerSupplier(
            prefix + "DOT_SIZE", chart -> ((ScatterSeries) chart.getSeries().get(series)).getDotSize());
    builder.addStringSupplier(
            prefix + "DOT_COLOR", chart -> ((ScatterSeries) chart.getSeries().get(series)).getDotColor());
  }

  /**
   * Registers three keys: an integer stroke width plus two string colors, one for the stroke and
   * one for the fill.
   */
  private static void addAreaProperties(ChartPreferenceMapperBuilder builder, int series) {
    String prefix = "AREA_" + series + "_";

    builder.addIntegerSupplier(
            prefix + "STROKE_WIDTH",
            chart -> (((AreaSeriesStyle) chart.getSeries().get(series)).thicknessProperty()));
    builder.addStringSupplier(
            prefix + "STROKE_COLOR",
            chart -> (((AreaSeriesStyle) chart.getSeries().get(series)).colorProperty()));
    builder.addStringSupplier(
            prefix + "FILL_COLOR",
            chart -> (((AreaSeriesStyle) chart.getSeries().get(series)).fillColorProperty()));
  }

  /**
   * The key suffix BELOW_TRESHOLD_COLOR is spelled as written here. The accessor it reads is
   * belowThresholdColorProperty.
   */
  private static void addBarProperties(ChartPreferenceMapperBuilder builder, int series) {
    String prefix = "BAR_" + series + "_";

    builder.addStringSupplier(
            prefix + "COLOR",
            chart -> (((BarSeriesStyle) chart.getSeries().get(series)).barColorProperty()));
    builder.addStringSupplier(
            prefix + "BELOW_TRESHOLD_COLOR",
            chart -> (((BarSeriesStyle) chart.getSeries().get(series)).belowThresholdColorProperty()));
    builder.addIntegerSupplier(
            prefix + "BAR_GAP",
            chart -> (((BarSeriesStyle) chart.getSeries().get(series)).barGapProperty()));
    builder.addIntegerSupplier(
            prefix + "CATEGORY_GAP",
            chart -> (((BarSeriesStyle) chart.getSeries().get(series)).categoryGapProperty()));
  }

  /**
   * Six keys are always added, three for each axis. A minor-tick key is added for an axis only
   * when its flag is true, and only that branch casts the axis to AxisOptions.
   */
  private static void addAxisProperties(
          ChartPreferenceMapperBuilder builder, boolean xMinor, boolean yMinor) {
    // X Axis
    builder.addBooleanSupplier("X_AXIS_SHOW_TICK_MARKS", chart -> chart.getXAxis().getShowTickMarksProperty());
    builder.addBooleanSupplier("X_AXIS_SHOW_TICK_LABELS", chart -> chart.getXAxis().getShowTickLabelsProperty());
    builder.addIntegerSupplier(
            "X_AXIS_TICK_LABEL_ROTATION", chart -> chart.getXAxis().getTickLabelRotationProperty());
    if (xMinor) {
      builder.addBooleanSupplier(
              "X_AXIS_SHOW_MINOR_TICK_MARKS",
              chart -> ((AxisOptions) chart.getXAxis()).getShowMinorTickMarksProperty());
    }

    // Y Axis
    builder.addBooleanSupplier("Y_AXIS_SHOW_TICK_MARKS", chart -> chart.getYAxis().getShowTickMarksProperty());
    builder.addBooleanSupplier("Y_AXIS_SHOW_TICK_LABELS", chart -> chart.getYAxis().getShowTickLabelsProperty());
    builder.addIntegerSupplier(
            "Y_AXIS_TICK_LABEL_ROTATION", chart -> chart.getYAxis().getTickLabelRotationProperty());
    if (yMinor) {
      builder.addBooleanSupplier(
              "Y_AXIS_SHOW_MINOR_TICK_MARKS",
              chart -> ((AxisOptions) chart.getYAxis()).getShowMinorTickMarksProperty());
    }
  }

  /**
   * Uses the constant name, so the value round-trips through fromTransportableString.
   */
  public String toTransportableString() {
    return name();
  }

  /**
   * A null, empty or whitespace-only input returns null. Matching ignores case, so "slope_2way"
   * gives SLOPE_2WAY, and an unknown name also returns null.
   */
  public static ChartType fromTransportableString(String representation) {
    if (StringUtils.isBlank(representation)) {
      return null;
    }

    // if nothing matches this will return null
    for (ChartType e : values()) {

      if (e.name().equalsIgnoreCase(representation)) {
        return e;
      }
    }
    return null;
  }
}
