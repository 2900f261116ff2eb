/*
 * Keeps the multiple regression options with their defaults, converts older stored settings into
 * this form, and renders the options as a translated report table. migrateFrom builds a fresh
 * default object, lets the base class copy the shared fields, then overwrites only the
 * significance level and the test type.
 */
package com.solrirel.api.settings.multipleregression;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.legacy.settings.multipleregression.MultipleRegressionSettings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.TailType;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MultipleRegressionAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "multipleregression.settings";
    private double significanceLevel = 0.05;
    private TailType testType = TailType.TWO_TAILED;
    private MultipleRegressionStandardErrors standardErrorType = MultipleRegressionStandardErrors.NORMAL;

    private boolean varyCopulaByBinaryCategories = true;

    /**
     * A null legacy object yields plain defaults. standardErrorType and
     * varyCopulaByBinaryCategories are never read from the legacy object, so they keep their
     * defaults after migration.
     */
    public static MultipleRegressionAlgorithmSettings migrateFrom(MultipleRegressionSettings legacySettings) {
        MultipleRegressionAlgorithmSettings settings = new MultipleRegressionAlgorithmSettings();
        if (legacySettings == null) {
            return settings;
        }

        AbstractAlgorithmSettings.migrate(settings, legacySettings);

        settings.setSignificanceLevel(legacySettings.getSignificanceLevel());
        // The legacy test type is mapped onto TailType through EnumMigrator rather than assigned
        // directly, because the two are different enum types.
        settings.setTestType(EnumMigrator.migrateEnum(TailType.class, legacySettings.getTestType()));
        return settings;
    }

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        ReportTableBuilder builder = new ReportTableBuilder(Translation.Algorithms_multiple_regression.translation());
        builder.addLine(Translation.Report_significance_level.translation(), significanceLevel);
        builder.addLine(Translation.Report_test_type.translation(), testType);
        builder.addLine(Translation.MultipleRegressionAlgorithm_standard_error_type.translation(), standardErrorType);
        // The flag is shown as translated yes or no text instead of a raw boolean.
        builder.addLine(Translation.PlsAlgorithm_vary_copula_ff.translation(), varyCopulaByBinaryCategories ? Translation.common_yes.translation() : Translation.common_no.translation());
        return builder.create();
    }
}
