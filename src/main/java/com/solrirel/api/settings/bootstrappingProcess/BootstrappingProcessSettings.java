/*
 * Holds the options for a bootstrapping run, each with a default, and turns them into a localized
 * report table or builds them from a legacy settings object. Lombok generates the accessors, and
 * equals and hashCode also include the base-class state. migrateFrom starts from a default
 * instance, copies the shared base state, and then overwrites only the fields the legacy object
 * provides.
 */
package com.solrirel.api.settings.bootstrappingProcess;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.legacy.settings.bootstrappingProcess.LegacyBootstrappingProcessSettings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.Settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class BootstrappingProcessSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "bootstrapping.settings.process";

    /**
     * The number of bootstrap resamples; it stays at 5000 unless it is set or migrated.
     */
    private int samples = 5000;
    private boolean resultsPerSample = false;
    /**
     * getHumanReadableSettings calls toString on this field, on testType and on seedType, so a
     * null in any of them throws there.
     */
    private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BC;
    private double significanceLevel = 0.05;
    private TailType testType = TailType.TWO_TAILED;
    private boolean parallelProcessing = true;
    private SeedType seedType = SeedType.FIXED;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        // The table is titled with the localized bootstrapping name, and each addLine pairs a
        // localized label with the current field value in the order written below.
        final ReportTableBuilder builder = new ReportTableBuilder(com.solrirel.licensing9.Translation.Algorithms_bootstrapping.translation());

        builder.addLine(com.solrirel.licensing9.Translation.Report_confidence_interval_method.translation(), confidenceIntervalMethod.toString());
        builder.addLine(com.solrirel.licensing9.Translation.Report_generate_results_per_sample.translation(), resultsPerSample);
        builder.addLine(com.solrirel.licensing9.Translation.Report_parallel_processing.translation(), parallelProcessing);
        builder.addLine(com.solrirel.licensing9.Translation.Report_significance_level.translation(), significanceLevel);
        builder.addLine(com.solrirel.licensing9.Translation.Report_test_type.translation(), testType.toString());
        builder.addLine(com.solrirel.licensing9.Translation.Report_samples.translation(), samples);
        builder.addLine(com.solrirel.licensing9.Translation.Report_seed.translation(), seedType.toString());

        return builder.create();
    }

    // A null legacy source yields the default settings.
    public static BootstrappingProcessSettings migrateFrom(LegacyBootstrappingProcessSettings legacySettings) {
        // The defaults are created before the null check, so a null source still returns a
        // complete, usable instance.
        final BootstrappingProcessSettings settings = new BootstrappingProcessSettings();

        if (legacySettings == null) {
            return settings;
        }

        // The shared base-class fields are copied first, then the fields specific to this class.
        AbstractAlgorithmSettings.migrate(settings, legacySettings);

        settings.setSamples(legacySettings.getSamples());
        // EnumMigrator converts the legacy enum values into the current ConfidenceIntervalMethod
        // and TailType types.
        settings.setConfidenceIntervalMethod(EnumMigrator.migrateEnum(com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod.class, legacySettings.getConfidenceIntervalMethod()));
        settings.setSignificanceLevel(legacySettings.getSignificanceLevel());
        settings.setTestType(EnumMigrator.migrateEnum(com.solrirel.api.settings.TailType.class, legacySettings.getTestType()));
        // resultsPerSample and seedType are not copied, so a migrated instance keeps false and
        // FIXED for them.
        settings.setParallelProcessing(legacySettings.isParallelProcessing());

        return settings;
    }

    @Override
    public String toString() {
        // Because this is written by hand, Lombok generates no toString. It lists only this
        // class's fields, not the base-class state.
        return "ProcessBootstrappingAlgorithmSettings(samples=" + getSamples() + ", resultsPerSample="
                + isResultsPerSample() + ", confidenceIntervalMethod=" + getConfidenceIntervalMethod()
                + ", significanceLevel=" + getSignificanceLevel() + ", testType=" + getTestType()
                + ", parallelProcessing=" + isParallelProcessing() + ", seedType=" + getSeedType() + ")";
    }
}
