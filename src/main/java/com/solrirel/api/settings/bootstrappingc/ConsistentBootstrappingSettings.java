/*
 * Represents consistent PLS bootstrapping settings that add no options of their own beyond the
 * base class. The report table therefore holds only its localized title, and migration copies only
 * the shared base-class fields.
 */
package com.solrirel.api.settings.bootstrappingc;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.legacy.settings.bootstrappingc.BootstrappingcAlgorithmSettings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class ConsistentBootstrappingSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "bootstrappingc.settings";

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        return new ReportTableBuilder(Translation.Algorithms_consistent_pls_bootstrapping.translation()).create();
    }

    public static ConsistentBootstrappingSettings migrateFrom(BootstrappingcAlgorithmSettings legacySettings) {
        final ConsistentBootstrappingSettings settings = new ConsistentBootstrappingSettings();

        // A null legacy source returns a default instance and skips the base-class migration.
        if (legacySettings == null) {
            return settings;
        }

        AbstractAlgorithmSettings.migrate(settings, legacySettings);

        return settings;
    }

    @Override
    public String toString() {
        // The text is fixed because the class declares no fields of its own; defining it here also
        // stops Lombok from generating a toString.
        return "BootstrappingcAlgorithmSettings()";
    }
}
