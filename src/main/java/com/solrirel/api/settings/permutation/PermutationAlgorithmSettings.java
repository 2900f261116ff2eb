/*
 * Holds the settings of a permutation algorithm run, turns them into a translated report table,
 * and builds them from the legacy permutation settings. Lombok generates the accessors, and equals
 * and hashCode include the parent's fields. migrateFrom copies the parent's values first through
 * migrate, then the permutation-specific values, converting the tail type and both case groups.
 * seedType is never read from the legacy object, so a migrated instance keeps the FIXED default.
 */
package com.solrirel.api.settings.permutation;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.permutation.PermutationSettings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.CaseGroup;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PermutationAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "permutation.settings";

    private int samples = 1000;
    private TailType testType = TailType.TWO_TAILED;
    private double significanceLevel = 0.05;
    private boolean parallelProcessing = true;
    private CaseGroup groupA;
    private CaseGroup groupB;
    private SeedType seedType = SeedType.FIXED;
    private boolean resultsPerSample = false;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        // Each addLine adds a row under a translated label, in the order shown, and create packs
        // the finished table into the returned Triple.
        final ReportTableBuilder builder
                = new ReportTableBuilder(Translation.Report_permutation_algorithm.translation());
        builder.addLine(Translation.Report_samples.translation(), this.samples);
        builder.addLine(Translation.Report_significance_level.translation(), this.significanceLevel);
        builder.addLine(Translation.Report_test_type.translation(), this.testType.toString());
        builder.addLine(Translation.Report_parallel_processing.translation(), this.parallelProcessing);
        // The groups are passed as objects rather than strings and may be null, since they have no
        // default.
        builder.addLine(Translation.Report_groups_a.translation(), this.groupA);
        builder.addLine(Translation.Report_groups_b.translation(), this.groupB);
        builder.addLine(Translation.Report_seed.translation(), this.seedType.toString());
        builder.addLine(Translation.Report_generate_results_per_sample.translation(), this.resultsPerSample);
        return builder.create();
    }

    public static PermutationAlgorithmSettings migrateFrom(final PermutationSettings legacy) {
        final PermutationAlgorithmSettings settings = new PermutationAlgorithmSettings();
        // A null legacy object yields a fresh instance with every default: 1000 samples,
        // two-tailed, 0.05, parallel, FIXED seed, no groups.
        if (legacy == null) {
            return settings;
        }
        // copy all from parent
        migrate(settings, legacy);
        // clone all values
        settings.setSamples(legacy.getSamples());
        // The legacy test type goes through EnumMigrator, which yields the matching TailType,
        // instead of being assigned directly.
        settings.setTestType(EnumMigrator.migrateEnum(TailType.class, legacy.getTestType()));
        settings.setSignificanceLevel(legacy.getSignificanceLevel());
        settings.setParallelProcessing(legacy.isParallelProcessing());
        settings.setGroupA(CaseGroup.migrateFrom(legacy.getGroupA()));
        settings.setGroupB(CaseGroup.migrateFrom(legacy.getGroupB()));
        // fix defaults
        settings.setResultsPerSample(false);

        return settings;
    }
}
