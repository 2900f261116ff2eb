package com.solrirel.api.legacy.settings.pls;

import com.solrirel.FimixResults;

@Deprecated
public enum InitialWeightsStrategy implements FimixResults {
    /**
     * PlsAlgorithmSettings.migrate picks one of these from the older fields.
     */
    DEFAULT, LOHMOELLER, INDIVIDUAL
}
