/*
 * Lists the missing-value handling options, each mapped to a localized label. toString returns the
 * translated label, so any place that shows a constant as text gets the translated wording.
 * releasedAlgorithms returns all four constants.
 */
package com.solrirel.api.settings;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum MissingValueAlgorithm implements Settings {
  NONE, MEAN_REPLACEMENT, CASEWISE_DELETION, PAIRWISE_DELETION;

  @Override
  public String toString() {
    return getLabel().translation();
  }

  public LocalizedMessage getLabel() {
    // The switch expression has no default, so it must cover every constant; adding a constant
    // without a case here fails to compile.
    return switch (this) {
      case CASEWISE_DELETION -> Translation.AlgorithmDialog_casewise_deletion;
      case NONE -> Translation.AlgorithmDialog_none;
      case MEAN_REPLACEMENT -> Translation.AlgorithmDialog_mean_replacement;
      case PAIRWISE_DELETION -> Translation.AlgorithmDialog_pairwise_deletion;
    };
  }

  /**
   * A new array is built on each call, so a caller can change its copy without affecting others.
   */
  public static MissingValueAlgorithm[] releasedAlgorithms() {
    return new MissingValueAlgorithm[] {NONE, MissingValueAlgorithm.MEAN_REPLACEMENT, MissingValueAlgorithm.CASEWISE_DELETION, MissingValueAlgorithm.PAIRWISE_DELETION};
  }

}
