package com.solrirel.api.legacy.settings.bootstrapping;

import com.solrirel.Settings;

/**
 * This lists different strategies to compute the confidence interval around the parameter estimate. By default, percentile BCA is used.
 */
@Deprecated
public enum ConfidenceIntervalMethod implements Settings {
  PERCENTILE_BC,
  STUDENT_T,
  PERCENTILE_BCA,
  /**
   * Stored by name as spelled here, so renaming breaks existing settings files.
   */
  DAVISION_HINKLEY
}
