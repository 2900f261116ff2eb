/*
 * Holds the results of two models together with prediction, RMSE and information-criteria tables,
 * each exposed through Lombok-generated getters and setters, as an IndicatorModel implementation.
 */
package com.solrirel.licensing.ui;

import lombok.Getter;
import lombok.Setter;

import com.solrirel.license6.Construct2;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

public class LicenseSettings implements IndicatorModel {

    @Getter
    @Setter
    private LicenseServerSettings firstModelResults;
    @Getter
    @Setter
    private LicenseServerSettings secondModelResults;
    @Getter
    @Setter
    private Matrix<String, String> predictionTable;
    /**
     * Rows are keyed by Construct2 values, unlike the other two tables, which use String row keys.
     */
    @Getter
    @Setter
    private Matrix<Construct2, String> rmseTable;
    @Getter
    @Setter
    private Matrix<String, String> informationCriteriaTable;
}
