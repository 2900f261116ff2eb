/*
 * Defines the fixed names of chart style preferences, grouped into axis, area, scatter, bar and
 * line settings. Area, scatter, bar and line names carry a series number, so each numbered series
 * has its own width, color, gap or symbol setting.
 */
package com.solrirel.api.preferences;

import com.solrirel.Settings;

public enum ChartPropertyKey implements Settings {

  // General axis properties
  X_AXIS_SHOW_TICK_MARKS,
  X_AXIS_SHOW_TICK_LABELS,
  X_AXIS_TICK_LABEL_ROTATION,

  Y_AXIS_SHOW_TICK_MARKS,
  Y_AXIS_SHOW_TICK_LABELS,
  Y_AXIS_TICK_LABEL_ROTATION,

  AREA_1_STROKE_WIDTH,
  AREA_1_STROKE_COLOR,
  AREA_1_FILL_COLOR,

  AREA_2_STROKE_WIDTH,
  AREA_2_STROKE_COLOR,
  AREA_2_FILL_COLOR,

  // Scatter
  SCATTER_1_DOT_TYPE,
  SCATTER_1_DOT_COLOR,
  SCATTER_1_DOT_SIZE,

  // Bars
  BAR_1_COLOR,
  BAR_1_BELOW_TRESHOLD_COLOR,
  BAR_1_CATEGORY_GAP,
  BAR_1_BAR_GAP,

  // Line
  LINE_1_WIDTH,
  LINE_1_COLOR,
  LINE_1_SHOW_SYMBOLS,

  LINE_2_WIDTH,
  LINE_2_COLOR,
  LINE_2_SHOW_SYMBOLS,

  LINE_3_WIDTH,
  LINE_3_COLOR,
  LINE_3_SHOW_SYMBOLS
}
