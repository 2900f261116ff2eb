/*
 * Settings for the consistent permutation algorithm, which add no fields to the shared algorithm
 * settings. The report table holds only the translated algorithm title and no rows, and
 * migrateFrom copies only the parent's values from the legacy object; a null legacy object yields
 * defaults.
 */
package com.solrirel.api.settings.permutationc;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class PermutationcAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "permutationc.settings";

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        final ReportTableBuilder builder
                = new ReportTableBuilder(Translation.Algorithms_consistent_permutation.translation());
        return builder.create();
    }

    /**
     * The legacy class has the same simple name as this one, so it is written with its fully
     * qualified name.
     */
    public static PermutationcAlgorithmSettings migrateFrom(final com.solrirel.api.legacy.settings.permutationc.PermutationcAlgorithmSettings legacy) {
        final PermutationcAlgorithmSettings settings = new PermutationcAlgorithmSettings();
        if (legacy == null) {
            return settings;
        }
        // copy all from parent
        migrate(settings, legacy);
        return settings;
    }
}
