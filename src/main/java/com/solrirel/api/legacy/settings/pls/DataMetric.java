/*
 * Deprecated data metric choice; PlsAlgorithmSettings defaults it to DATA_METRIC_1.
 */
package com.solrirel.api.legacy.settings.pls;

import com.solrirel.Settings;

@Deprecated
public enum DataMetric implements Settings {
    DATA_METRIC_1, DATA_METRIC_4
}
