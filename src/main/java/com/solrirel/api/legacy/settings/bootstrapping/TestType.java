package com.solrirel.api.legacy.settings.bootstrapping;

import com.solrirel.Settings;

/**
 * Whether bootstrapping significance tests are executed one- or two-tailed. The settings default is two-tailed.
 */
@Deprecated
public enum TestType implements Settings {
  /**
   * Stored by constant name, so renaming a constant breaks existing settings files.
   */
  ONE_TAILED, TWO_TAILED
}
