/*
 * Holds the settings for a batch run (group size, target folder and algorithm name) on top of the
 * shared algorithm settings, renders them as a report table, and builds an instance from the
 * legacy settings class.
 */
package com.solrirel.api.settings.batching;

import com.solrirel.Settings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
/**
 * Batch Algorithms settings holder
 */
public class BatchAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    /**
     * unique key to reference this set of settings
     */
    public static final String KEY = "batch.settings";

    /**
     * the group size, 200 by default
     */
    private int groupSize = 200;

    /**
     * the target folder
     */
    private String targetFolder;

    /**
     * the algorithm to run
     */
    private String algorithm;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        // Only the group size goes into the report table; target folder and algorithm are not
        // listed.
        var builder = new ReportTableBuilder(Translation.Report_batch_algorithm.translation());
        builder.addLine(Translation.Report_group_size.translation(), groupSize);
        return builder.create();
    }
    /**
     * A null legacy object yields fresh defaults with group size 200; otherwise
     * AbstractAlgorithmSettings.migrate copies the shared fields before the batch-specific ones
     * are set.
     */
    public static BatchAlgorithmSettings migrateFrom(com.solrirel.api.legacy.settings.batching.BatchAlgorithmSettings legacy) {
        var settings = new BatchAlgorithmSettings();
        if (legacy == null) {
            return settings;
        }

        AbstractAlgorithmSettings.migrate(settings, legacy);
        settings.setGroupSize(legacy.getGroupSize());
        settings.setTargetFolder(legacy.getTargetFolder());
        settings.setAlgorithm(legacy.getAlgorithm());

        return settings;
    }
}
