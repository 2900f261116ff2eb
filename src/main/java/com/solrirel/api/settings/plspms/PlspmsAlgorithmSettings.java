/*
 * Holds the parameters of the plspms algorithm: group and population counts, three stop criteria,
 * four probabilities, the residual target and lower bounds. Lombok @Data supplies the getters and
 * setters. migrateFrom uses them to copy each value from a legacy settings object, converting the
 * target enum through EnumMigrator. getHumanReadableSettings turns the same values into labelled
 * report lines, and toString writes them out. Only nrOfGroups gets a non-zero default, so the
 * other ints start at 0 and targetValue starts as null until set or migrated.
 */
package com.solrirel.api.settings.plspms;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.settings.AbstractAlgorithmSettings;
import com.solrirel.api.settings.EnumMigrator;
import com.solrirel.api.settings.ReportTableBuilder;
import com.solrirel.licensing9.Translation;
import com.solrirel.Settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlspmsAlgorithmSettings extends AbstractAlgorithmSettings implements Settings {

    public static final String KEY = "plspms.settings";

    private int nrOfGroups; // 2
    private int nrOfIndividuals;
    private int stopCriterionStage1;
    private int stopCriterionDetImpr;
    private int stopCriterionStage2;
    /**
     * The probabilities are plain ints, and nothing in this class checks their range.
     */
    private int probabilityForCrossover;
    private int probabilityForMutation;
    private int probabilityForReproduction;
    private int probabilityForMutationGenTransformation;
    /**
     * Null on a new instance; toString then prints it as "null".
     */
    private ResidualType targetValue;
    private int nrOfAutoselectFittest;
    private int lowerBoundStart;
    private int lowerBoundStop;

    /**
     * This default also applies to the instance that migrateFrom returns for a null legacy object.
     */
    public PlspmsAlgorithmSettings() {
        this.nrOfGroups = 2;
    }

    @Override
    public Triple<String, String, String> getHumanReadableSettings() {

        // Lines appear in the report in the order they are added here. Each value is passed as-is
        // beside its translated label.
        ReportTableBuilder builder = new ReportTableBuilder(Translation.Report_plspms_algorithm.translation());
        builder.addLine(Translation.Report_number_of_groups.translation(), nrOfGroups);
        builder.addLine(Translation.Report_number_of_individuals.translation(), nrOfIndividuals);
        builder.addLine(Translation.Report_stop_criterion_stage_1.translation(), stopCriterionStage1);
        builder.addLine(Translation.Report_stop_criterion_detr_impr.translation(), stopCriterionDetImpr);
        builder.addLine(Translation.Report_stop_criterion_stage_1.translation(), stopCriterionStage2);
        builder.addLine(Translation.Report_probability_for_crossover.translation(), probabilityForCrossover);
        builder.addLine(Translation.Report_probability_for_mutation.translation(), probabilityForMutation);
        builder.addLine(Translation.Report_probability_for_reproducation.translation(), probabilityForReproduction);
        builder.addLine(
                Translation.Report_probability_for_mutation_gen_transformation.translation(),
                probabilityForMutationGenTransformation);
        builder.addLine(Translation.Report_target_value.translation(), targetValue);
        builder.addLine(Translation.Report_number_of_auto_select_fittest.translation(), nrOfAutoselectFittest);
        builder.addLine(Translation.Report_lower_bound_start.translation(), lowerBoundStart);
        builder.addLine(Translation.Report_lower_bound_stop.translation(), lowerBoundStop);
        return builder.create();
    }

    /**
     * Converts legacy settings field by field into a new instance of this class.
     */
    public static PlspmsAlgorithmSettings migrateFrom(com.solrirel.api.legacy.settings.plspms.PlsPmsAlgorithmSettings legacySettings) {
        PlspmsAlgorithmSettings settings = new PlspmsAlgorithmSettings();

        // With no legacy object, the result keeps its defaults: nrOfGroups 2, other ints 0 and
        // targetValue null.
        if (legacySettings == null) {
            return settings;
        }

        // Base-class values are migrated first, then the fields declared here are copied over them
        // one by one.
        AbstractAlgorithmSettings.migrate(settings, legacySettings);

        settings.setNrOfGroups(legacySettings.getNrOfGroups());
        settings.setNrOfIndividuals(legacySettings.getNrOfIndividuals());
        settings.setStopCriterionStage1(legacySettings.getStopCriterionStage1());
        settings.setStopCriterionStage2(legacySettings.getStopCriterionStage2());
        settings.setStopCriterionDetImpr(legacySettings.getStopCriterionDetImpr());

        settings.setProbabilityForCrossover(legacySettings.getProbabilityForCrossover());
        settings.setProbabilityForMutation(legacySettings.getProbabilityForMutation());
        settings.setProbabilityForMutationGenTransformation(legacySettings.getProbabilityForMutationGenTransformation());
        settings.setProbabilityForReproduction(legacySettings.getProbabilityForReproduction());

        // The legacy value is passed to EnumMigrator with ResidualType.class to obtain a constant
        // of this package's enum.
        settings.setTargetValue(EnumMigrator.migrateEnum(ResidualType.class, legacySettings.getTargetValue()));

        settings.setNrOfAutoselectFittest(legacySettings.getNrOfAutoselectFittest());
        settings.setLowerBoundStart(legacySettings.getLowerBoundStart());
        settings.setLowerBoundStop(legacySettings.getLowerBoundStop());
        return settings;
    }

    /**
     * Lists the fields in declaration order through their getters. Values held in the base class
     * are not included.
     */
    @Override
    public String toString() {
        return "PlsPmsAlgorithmSettings(nrOfGroups=" + getNrOfGroups() + ", nrOfIndividuals=" + getNrOfIndividuals()
                + ", stopCriterionStage1=" + getStopCriterionStage1() + ", stopCriterionDetImpr="
                + getStopCriterionDetImpr() + ", stopCriterionStage2=" + getStopCriterionStage2()
                + ", probabilityForCrossover=" + getProbabilityForCrossover() + ", probabilityForMutation="
                + getProbabilityForMutation() + ", probabilityForReproduction=" + getProbabilityForReproduction()
                + ", probabilityForMutationGenTransformation=" + getProbabilityForMutationGenTransformation()
                + ", targetValue=" + getTargetValue() + ", nrOfAutoselectFittest=" + getNrOfAutoselectFittest()
                + ", lowerBoundStart=" + getLowerBoundStart() + ", lowerBoundStop=" + getLowerBoundStop() + ")";
    }
}
