/*
 * Holds two Matrix maps, keyed from name to Construct3 and back, with Lombok getters and setters,
 * on top of inherited result fields. isComplete covers only the inherited fields.
 */
package com.solrirel.jarverify;

import lombok.Getter;
import lombok.Setter;

public class LicenseServerSettings extends com.solrirel.integrity6.ConstructResult {

    @Getter
    @Setter
    private com.solrirel.O3sOAYLwfUS10mr.graph.Matrix<String, com.solrirel.license6.Construct3> serverOptions;
    @Getter
    @Setter
    private com.solrirel.O3sOAYLwfUS10mr.graph.Matrix<com.solrirel.license6.Construct3, String> optionNames;

    public boolean isComplete() {
        // The non-short-circuit operator evaluates every operand, isBaseComplete included, and
        // neither of the two maps is checked.
        return true & isBaseComplete() & model != null
                & dataSet != null & settings != null & pathCoefficients != null
                & outerLoadings != null & outerWeights != null & constructScores != null & rSquares != null
                & totalEffects != null & indicatorCorrelations != null & constructCorrelations != null;
    }

}
