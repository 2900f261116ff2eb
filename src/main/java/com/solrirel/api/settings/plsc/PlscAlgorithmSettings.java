/*
 * Holds settings for the consistent PLS algorithm. The class declares no fields of its own, so
 * everything it carries comes from AbstractAlgorithmSettings. Its report table therefore has only
 * a translated title. migrateFrom builds one of these from a legacy settings object by copying the
 * shared base values.
 */
package com.solrirel.api.settings.plsc;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlscAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    /**
     * Fixed key string that identifies this settings type.
     */
    public static final String KEY = "plsc.settings";

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {

        // No addLine calls are made, so the resulting table holds only its title.
        return new ReportTableBuilder(Translation.Algorithms_consistent_pls_algorithm.translation())
                .create();
    }

    public static PlscAlgorithmSettings migrateFrom(com.solrirel.api.legacy.settings.plsc.PlscAlgorithmSettings legacySettings) {
        PlscAlgorithmSettings settings = new PlscAlgorithmSettings();

        // A null legacy object gives a fresh default instance instead of an error.
        if (legacySettings == null) {
            return settings;
        }

        // Copies only the base-class values, because this class adds nothing more to migrate.
        AbstractAlgorithmSettings.migrate(settings, legacySettings);
        return settings;
    }



}
