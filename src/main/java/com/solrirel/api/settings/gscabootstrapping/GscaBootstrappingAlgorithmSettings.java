/*
 * Holds the bootstrapping options with their default values and turns them into a report table.
 * Lombok generates the getters, setters and toString, and equality that also compares the
 * inherited settings. getHumanReadableSettings creates a ReportTableBuilder under a translated
 * heading and adds one row per option. Each row has a translated label and the option's current
 * value. It then returns whatever Triple the builder's create call produces.
 */
package com.solrirel.api.settings.gscabootstrapping;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.licensing9.Translation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
@Setter
public class GscaBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    private int samples = 500;
    private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BC;
    private double significanceLevel = 0.05;
    private TailType testType = TailType.TWO_TAILED;
    private boolean parallelProcessing = true;
    private BootstrappingMethod bootstrappingComplexity = BootstrappingMethod.BASIC_BOOTSTRAPPING;
    private boolean resultsPerSample = false;
    private SeedType seedType = SeedType.FIXED;

    /**
     * Rows follow this call order, not the field order, so moving calls reorders the report. The
     * enum options are turned into text with toString, so a null enum option set through its
     * setter throws NullPointerException here.
     */
    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        final ReportTableBuilder table = new ReportTableBuilder(
                Translation.Algorithms_cbsem_bootstrapping.translation());
        table.addLine(Translation.Report_complexity.translation(),
                bootstrappingComplexity.toString());
        table.addLine(Translation.Report_generate_results_per_sample.translation(),
                resultsPerSample);
        table.addLine(Translation.Report_confidence_interval_method.translation(),
                confidenceIntervalMethod.toString());
        table.addLine(Translation.Report_parallel_processing.translation(),
                parallelProcessing);
        table.addLine(Translation.Report_significance_level.translation(),
                significanceLevel);
        table.addLine(Translation.Report_test_type.translation(),
                testType.toString());
        table.addLine(Translation.Report_samples.translation(), samples);
        table.addLine(Translation.Report_seed.translation(), seedType.toString());
        return table.create();
    }
}
