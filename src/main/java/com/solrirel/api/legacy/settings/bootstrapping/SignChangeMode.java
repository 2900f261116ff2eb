/*
 * Lists three sign-change options, typed as Settings like the other option enums.
 */
package com.solrirel.api.legacy.settings.bootstrapping;

import com.solrirel.Settings;

@Deprecated
public enum SignChangeMode implements Settings {
  NO_CHANGES,
  CONSTRUCT_LEVEL_CHANGES,
  INDIVIDUAL_SIGN_CHANGES
}
