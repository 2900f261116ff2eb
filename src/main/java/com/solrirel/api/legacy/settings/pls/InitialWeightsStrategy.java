/*
 * Deprecated strategies that PlsAlgorithmSettings.migrate derives when this field is null.
 */
package com.solrirel.api.legacy.settings.pls;

import com.solrirel.Settings;

@Deprecated
public enum InitialWeightsStrategy implements Settings {
    DEFAULT, LOHMOELLER, INDIVIDUAL
}
