/*
 * Holds the fold and repetition counts and the seed type for a prediction run, and turns them into
 * a report table through getHumanReadableSettings. Lombok generates the getters, setters, toString
 * and an equals that includes the superclass fields. migrateFrom builds an instance from legacy
 * settings, using defaults when there are none.
 */
package com.solrirel.api.settings.predict;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.predict.LegacyPredictSettings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.licensing9.Translation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class PredictSettings extends AbstractAlgorithmSettings implements Settings {

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {

        // The table title and each row label come from Translation, so the report follows the
        // active language; create() turns the collected rows into the returned triple.
        final ReportTableBuilder builder = new ReportTableBuilder(
                Translation.Predict_plspredict_settings.translation());

        builder.addLine(Translation.Predict_number_of_folds.translation(), folds);
        builder.addLine(Translation.Predict_no_of_repetitions.translation(), repetitions);
        // Calling toString on seedType means a null seed type set through the setter makes this
        // throw.
        builder.addLine(Translation.Report_seed.translation(), seedType.toString());

        return builder.create();
    }
    public static final String KEY = "predict.settings";

    /**
     * Defaults of 10 folds and 10 repetitions apply to a fresh instance and to any null-input
     * migration.
     */
    private int folds = 10;
    private int repetitions = 10;
    private SeedType seedType = SeedType.FIXED;

    public static PredictSettings migrateFrom(LegacyPredictSettings predict) {
        final PredictSettings settings = new PredictSettings();
        // A null legacy object yields plain defaults and skips the shared migrate step entirely.
        if (predict == null) {
            return settings;
        }

        migrate(settings, predict);

        // Only folds and repetitions are copied from the legacy object, so seedType stays FIXED
        // after migration.
        settings.setFolds(predict.getFolds());
        settings.setRepetitions(predict.getRepetitions());

        return settings;
    }
}
