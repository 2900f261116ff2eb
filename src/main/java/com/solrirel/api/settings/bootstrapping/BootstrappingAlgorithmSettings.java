/*
 * Holds the bootstrapping configuration (sample count, confidence interval method, significance
 * level, tail test, parallelism, complexity, per-sample output and seed type) with defaults, adds
 * it to a localized report table, and converts the legacy bootstrapping settings into this form.
 * Enum fields from the legacy class are mapped through EnumMigrator onto the current enum types.
 */
package com.solrirel.api.settings.bootstrapping;

import com.solrirel.Settings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.TailType;
import com.solrirel.licensing9.Translation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Bootstrapping settings data holder class
 */
@ToString
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public final class BootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    /**
     * the number of bootstrapping samples, 5000 by default
     */
    private int samples = 5000;

    /**
     * see {@link ConfidenceIntervalMethod}
     */
    private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BC;

    /**
     * the significance level (0.05 by default)
     */
    private double significanceLevel = 0.05;

    /**
     * defines the tail test method, by default two_tailed
     */
    private TailType testType = TailType.TWO_TAILED;

    /**
     * defines if parallel execution of operation is allowed or not
     */
    private boolean parallelProcessing = true;

    /**
     * specifies how complex should the bootstrapping algorithm be. See {@code BootstrappingMethod}.
     */
    private BootstrappingMethod bootstrappingComplexity = BootstrappingMethod.BASIC_BOOTSTRAPPING;

    /**
     * defines if results per sample should be generated
     */
    private boolean resultsPerSample = false;

    /**
     * seed type
     */
    private SeedType seedType = SeedType.FIXED;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        // Each line pairs a translated label with a value; enum values go through toString, which
        // for BootstrappingMethod and SeedType returns the translated label rather than the
        // constant name.
        var builder = new ReportTableBuilder(Translation.Algorithms_bootstrapping.translation());
        builder.addLine(Translation.Report_complexity.translation(), bootstrappingComplexity.toString());
        builder.addLine(Translation.Report_generate_results_per_sample.translation(), resultsPerSample);
        builder.addLine(Translation.Report_confidence_interval_method.translation(), confidenceIntervalMethod.toString());
        builder.addLine(Translation.Report_parallel_processing.translation(), parallelProcessing);
        builder.addLine(Translation.Report_significance_level.translation(), significanceLevel);
        builder.addLine(Translation.Report_test_type.translation(), testType.toString());
        builder.addLine(Translation.Report_samples.translation(), samples);
        builder.addLine(Translation.Report_seed.translation(), seedType.toString());
        return builder.create();
    }

    /**
     * A null legacy object returns an instance with every default, for example 5000 samples and a
     * 0.05 significance level.
     */
    public static BootstrappingAlgorithmSettings migrateFrom(com.solrirel.api.legacy.settings.bootstrapping.BootstrappingSettings legacy) {
        var settings = new BootstrappingAlgorithmSettings();
        if (legacy == null) {
            return settings;
        }

        // Shared algorithm fields are copied first, then the bootstrapping-specific ones overwrite
        // the defaults one by one.
        AbstractAlgorithmSettings.migrate(settings, legacy);
        settings.setSamples(legacy.getSamples());
        // Each legacy enum value is converted by passing the target enum class and the legacy
        // value to EnumMigrator.migrateEnum.
        settings.setConfidenceIntervalMethod(EnumMigrator.migrateEnum(ConfidenceIntervalMethod.class, legacy.getConfidenceIntervalMethod()));
        settings.setSignificanceLevel(legacy.getSignificanceLevel());
        settings.setTestType(EnumMigrator.migrateEnum(TailType.class, legacy.getTestType()));
        settings.setParallelProcessing(legacy.isParallelProcessing());
        settings.setBootstrappingComplexity(EnumMigrator.migrateEnum(BootstrappingMethod.class, legacy.getBootstrappingComplexity()));
        // Per-sample results are set to false regardless of the legacy object, and seed type is
        // not set here, so a migrated instance keeps the FIXED default.
        settings.setResultsPerSample(false);

        return settings;
    }
}
