/*
 * Holds the bootstrapping options for multiple regression, with defaults, and renders them as a
 * translated report table whose row order differs from the field order. Lombok generates the
 * accessors. The JavaFX property fields are transient, so Java serialization skips them and Lombok
 * leaves them out of equals and hashCode.
 */
package com.solrirel.api.settings.multipleregression;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MultipleRegressionBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "multipleregressionbootstrapping.settings";
    /**
     * Number of bootstrap resamples, 5000 unless changed. It is the second-to-last row in the
     * report.
     */
    private int samples = 5000;
    private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BC;
    private double significanceLevel = 0.05;
    private TailType testType = TailType.TWO_TAILED;
    private boolean parallelProcessing = true;
    private boolean resultsPerSample = false;
    private SeedType seedType = SeedType.FIXED;
    /**
     * Nothing in this class sets these two properties, so both start as null. Only the plain
     * significanceLevel and testType fields feed the report.
     */
    private transient DoubleProperty significanceLevelProperty;
    private transient ObjectProperty<TailType> testTypeProperty;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_bootstrapping.translation());
        builder.addLine(Translation.Report_generate_results_per_sample.translation(), resultsPerSample);
        // These enums go through toString directly, so confidenceIntervalMethod, testType and
        // seedType must be non-null when the report is built. Their declared defaults meet that
        // requirement.
        builder.addLine(Translation.Report_confidence_interval_method.translation(), confidenceIntervalMethod.toString());
        builder.addLine(Translation.Report_parallel_processing.translation(), parallelProcessing);
        builder.addLine(Translation.Report_significance_level.translation(), significanceLevel);
        builder.addLine(Translation.Report_test_type.translation(), testType.toString());
        builder.addLine(Translation.Report_samples.translation(), samples);
        builder.addLine(Translation.Report_seed.translation(), seedType.toString());
        return builder.create();
    }
}
