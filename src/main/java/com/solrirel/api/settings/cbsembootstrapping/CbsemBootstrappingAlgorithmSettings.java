/*
 * Holds the options for a bootstrapping run and turns them into a localized report table. Field
 * initializers set the defaults a new instance starts with. Lombok's @Data adds getters, setters
 * and toString, and equals/hashCode also compare the fields of AbstractAlgorithmSettings.
 * getHumanReadableSettings reads the current field values, so it reflects any setter calls made
 * before it.
 */
package com.solrirel.api.settings.cbsembootstrapping;

import static com.solrirel.licensing9.Translation.*;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CbsemBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {
    /**
     * Number of bootstrap resamples; defaults to 500.
     */
    private int samples = 500;

    private boolean resultsPerSample = false;

    private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BC;

    private double significanceLevel = 0.05;

    private TailType testType = TailType.TWO_TAILED;

    private boolean parallelProcessing = true;

    /**
     * Defaults to the basic bootstrapping method; the report lists this field under the complexity
     * label.
     */
    private BootstrappingMethod bootstrappingComplexity = BootstrappingMethod.BASIC_BOOTSTRAPPING;

    private SeedType seedType = SeedType.FIXED;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        var table = new ReportTableBuilder(Algorithms_cbsem_bootstrapping.translation());

        // Rows appear in the order of these calls, not in field order, and enum fields are shown
        // through their toString text.
        table.addLine(Report_complexity.translation(), bootstrappingComplexity.toString());
        table.addLine(Report_generate_results_per_sample.translation(), resultsPerSample);
        table.addLine(Report_confidence_interval_method.translation(), confidenceIntervalMethod.toString());
        table.addLine(Report_parallel_processing.translation(), parallelProcessing); 
        table.addLine(Report_significance_level.translation(), significanceLevel);
        table.addLine(Report_test_type.translation(), testType.toString());
        table.addLine(Report_samples.translation(), samples);
        table.addLine(Report_seed.translation(), seedType.toString());
        return table.create();
    }

}
