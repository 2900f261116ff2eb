/*
 * Holds the options for a finite-mixture segmentation run, with defaults set in the field
 * initializers, and serves two paths: rendering them as a translated report table, and building a
 * new instance from a legacy settings object. Lombok generates the accessors, and its equals and
 * hashCode also include the superclass state.
 */
package com.solrirel.api.settings.fimix;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.api.settings.pls.AccuracyLevel;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class FimixAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "fimix.settings";

    private int segments = 2;
    private AccuracyLevel stopCriterium = AccuracyLevel.TEN_HIGH_MINUS_7;
    private int maxIterations = 5000;
    private int repetitions = 10;
    private SeedType seedType = SeedType.FIXED;

    /**
     * Lines appear in a fixed order. The stop criterion is passed as the enum value itself, while
     * the seed type is passed as its toString text.
     */
    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        var table = new ReportTableBuilder(Translation.Algorithms_finite_mixture_segmentation_fimix.translation());
        table.addLine(Translation.Report_maximum_iterations.translation(), maxIterations);
        table.addLine(Translation.Report_number_of_repetitions.translation(), repetitions);
        table.addLine(Translation.Report_number_of_segments.translation(), segments);
        table.addLine(Translation.Report_stop_criterion.translation(), stopCriterium);
        table.addLine(Translation.Report_seed.translation(), seedType.toString());
        return table.create();
    }

    /**
     * A null legacy object yields a default instance, so the result is never null. Otherwise
     * legacy.migrate() runs before any value is read from the legacy object. Then the shared
     * base-class fields are copied, and then the fields specific to this class.
     */
    public static FimixAlgorithmSettings migrateFrom(com.solrirel.api.legacy.settings.fimix.FimixAlgorithmSettings legacy) {
        var newSettings = new FimixAlgorithmSettings();
        if (legacy == null) {
            return newSettings;
        }

        legacy.migrate();
        AbstractAlgorithmSettings.migrate(newSettings, legacy);

        newSettings.setSegments(legacy.getSegments());
        // EnumMigrator maps the legacy stop-criterion enum onto AccuracyLevel. The seed type is
        // not copied, so it keeps its FIXED default.
        newSettings.setStopCriterium(EnumMigrator.migrateEnum(AccuracyLevel.class, legacy.getStopCriterium()));
        newSettings.setMaxIterations(legacy.getMaxIterations());
        newSettings.setRepetitions(legacy.getRepetitions());
        return newSettings;
    }

}
