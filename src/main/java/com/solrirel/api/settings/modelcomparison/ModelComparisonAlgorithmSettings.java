/*
 * Stores the file name of a model to compare against and turns it into a one-row translated report
 * table. Lombok supplies the accessors, and equality includes the base-class fields.
 */
package com.solrirel.api.settings.modelcomparison;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ModelComparisonAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "modelcomparison.settings";
    /**
     * This field has no default, so it stays null until it is set, and that null is the value the
     * report row receives.
     */
    private String comparisonModelFileName;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        ReportTableBuilder builder = new ReportTableBuilder(Translation.Report_model_comparison_algorithm.translation());
        builder.addLine(Translation.PlsAlgorithm_type_of_results.translation(), comparisonModelFileName);
        return builder.create();
    }
}
