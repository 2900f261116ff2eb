/*
 * Holds the settings of the prediction-oriented segmentation algorithm, with defaults of two
 * groups, 1000 iterations, a search depth of 1000, random-cut initial separation, the
 * sum-of-all-R-squares criterion and a fixed seed. Lombok @Data generates the accessors, and
 * equals and hashCode also include the superclass state. getHumanReadableSettings turns the values
 * into a titled report table. migrateFrom builds an instance from the legacy settings class,
 * starting from these defaults and overwriting them field by field.
 */
package com.solrirel.api.settings.pos;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.Settings;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.licensing9.Translation;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PosAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    /**
     * Constant string key that identifies this settings type.
     */
    public static final String KEY = "pos.settings";

    private int groups = 2;
    private int maxIterations = 1000;
    private InitialSeparation initialSeparation = InitialSeparation.RANDOM_CUT;
    /**
     * Has no default, so it stays null unless set or migrated, and it is not written to the report
     * table.
     */
    private String localConstruct;
    private int searchDepth = 1000;
    private boolean changeAllInFirstRound = false;
    private OptimizationCriterion optimizationCriterion = OptimizationCriterion.SUM_OF_ALL_R_SQUARES;
    private SeedType seedType = SeedType.FIXED;

    /**
     * Being transient, these JavaFX properties are skipped by Java serialization and by Lombok's
     * generated equals and hashCode, and nothing here initializes them, so they start null.
     */
    private transient IntegerProperty groupsProperty;
    private transient ObjectProperty<SeedType> seedTypeProperty;

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {
        ReportTableBuilder table = new ReportTableBuilder(Translation.Algorithms_prediction_oriented_segmentations_pos.translation());

        table.addLine(Translation.common_groups.translation(), groups);
        table.addLine(Translation.PosAlgorithm_maximum_iterations.translation(), maxIterations);
        table.addLine(Translation.PosAlgorithm_initial_separation.translation(), initialSeparation.getLabel());
        table.addLine(Translation.PosAlgorithm_optimization_criterion.translation(), optimizationCriterion.toString());
        table.addLine(Translation.PosAlgorithm_search_depth.translation(), searchDepth);
        // The changeAllInFirstRound flag is reported under the label about using a
        // pre-segmentation in the first round.
        table.addLine(Translation.PosAlgorithm_use_pre_segmentation_in_the_first_round.translation(), changeAllInFirstRound);
        table.addLine(Translation.Report_seed.translation(), seedType.toString());

        return table.create();
    }

    public static PosAlgorithmSettings migrateFrom(final com.solrirel.api.legacy.settings.pos.PosAlgorithmSettings legacy) {
        PosAlgorithmSettings settings = new PosAlgorithmSettings();

        // A null legacy object yields a settings object with all defaults instead of failing.
        if (legacy == null)
            return settings;

        // Copies the settings shared through the base class before the fields specific to this
        // algorithm.
        AbstractAlgorithmSettings.migrate(settings, legacy);

        settings.setGroups(legacy.getGroups());
        settings.setMaxIterations(legacy.getMaxIterations());
        // The legacy enum value is converted to the current enum type by EnumMigrator rather than
        // assigned directly, and the same is done for the optimization criterion below.
        settings.setInitialSeparation(EnumMigrator.migrateEnum(InitialSeparation.class, legacy.getInitialSeparation()));
        settings.setLocalConstruct(legacy.getLocalConstruct());
        settings.setSearchDepth(legacy.getSearchDepth());
        settings.setChangeAllInFirstRound(legacy.isChangeAllInFirstRound());
        settings.setOptimizationCriterion(EnumMigrator.migrateEnum(OptimizationCriterion.class, legacy.getOptimizationCriterion()));

        return settings;
    }

}
