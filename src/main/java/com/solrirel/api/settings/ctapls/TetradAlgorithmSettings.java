/*
 * Holds the options for confirmatory tetrad analysis, renders them as a localized report table,
 * and builds an instance from the legacy settings format. New instances start from the field
 * defaults. migrateFrom copies the shared base fields first and then the analysis-specific ones
 * over those defaults.
 */
package com.solrirel.api.settings.ctapls;

import static com.solrirel.licensing9.Translation.*;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.ctapls.LegacyTetradAlgorithmSettings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.bootstrapping.SeedType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TetradAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "tetrad.settings";

    private int samples = 10000;

    private TailType testType = TailType.TWO_TAILED;

    private double significanceLevel = 0.1;

    /**
     * Lombok drops the is prefix for this boolean, so the accessors are isParallelProcessing and
     * setParallelProcessing, which is the setter migrateFrom calls.
     */
    private boolean isParallelProcessing = true;

    private SeedType seedType = SeedType.FIXED;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        var table = new ReportTableBuilder(Report_confirmatory_tetrad_analysis.translation());

        table.addLine(Report_samples.translation(), samples);
        table.addLine(Report_processes.translation(), isParallelProcessing);
        table.addLine(Report_significance_level.translation(), significanceLevel);
        table.addLine(Report_test_type.translation(), testType.toString());
        table.addLine(Report_seed.translation(), seedType.toString());
        return table.create();
    }

    /**
     * Migrates data from the legacy format to the new format.
     */
    public static TetradAlgorithmSettings migrateFrom(LegacyTetradAlgorithmSettings legacy) {
        var migrated = new TetradAlgorithmSettings();

        // A null legacy object yields plain defaults instead of failing.
        if (legacy == null) {
            return migrated;
        }

        AbstractAlgorithmSettings.migrate(migrated, legacy);

        migrated.setSamples(legacy.getSamples());
        // The legacy test type is mapped into this package's TailType through EnumMigrator.
        migrated.setTestType(EnumMigrator.migrateEnum(TailType.class, legacy.getTestType()));
        migrated.setSignificanceLevel(legacy.getSignificanceLevel());
        migrated.setParallelProcessing(legacy.isParallelProcessing());

        // seedType is never set here, so a migrated instance keeps the FIXED default.
        return migrated;
    }

}
