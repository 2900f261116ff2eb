/*
 * Deprecated settings enum naming the basic and complete bootstrapping modes.
 */
package com.solrirel.api.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum BootstrappingMode implements Settings {

    BASIC_BOOTSTRAPPING,
    COMPLETE_BOOTSTRAPPING

}
