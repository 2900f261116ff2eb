/*
 * Fills a report model with the results of a POS segmentation run. fillOutput has ReportBuilder
 * build the base report from data and context, then adds final result tables, algorithm settings,
 * quality measures and per-segment charts, and last sets the model's parameters to a list of score
 * entries. Every section reads from the inherited PlsResults parameters and settings. Per-segment
 * matrices get an EffectsTable style before they are added. The score list holds one entry per
 * distinct manifest caption, one group assignment entry, and extra scores gathered by
 * ReportHelper.
 */
package com.solrirel.licensing.verify;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class PlsPosReportWriter extends AbstractReport<WeightingModelReport, PlsResults> {

    /**
     * Always reports as AlgorithmType.POS; callers pass only the context, report data, results and
     * file settings.
     */
    public PlsPosReportWriter(Weighting context, WeightingModelReport data, PlsResults parameters, ModelFileSettings settings) {
        super(AlgorithmType.POS, context, data, parameters, settings);
    }

    @Override
    protected void fillOutput(ReportModel model) {
        // The base report is built before any section is added, and the parameter entries are set
        // only after every section and chart is in place.
        ReportBuilder.buildReport(model, data, context);
		writeResultTables(model);
        writeAlgorithmSettings(model);
        writeQualityMeasures(model);
        writeSegmentResults(model);

        model.setParameters(buildResultEntries(parameters));
    }
    
    /**
     * Adds three algorithm sections: the usage statistics, the initial partition wrapped as a
     * one-table list, and one initial path table per segment.
     */
    private void writeAlgorithmSettings(ReportModel model) {
        ReportSection.section(model, ReportType.ALGORITHM, Translation.PosAlgorithm_pos_settings)
                .addItem(parameters.getUsageStatistics());

        ReportSection.section(model, ReportType.ALGORITHM, Translation.PosAlgorithm_initital_partition)
                .withTables(Arrays.asList(parameters.getInitialAssignments()));

        // The value returned by withStyle is dropped inside peek, so the styling depends on the
        // call acting on each matrix itself; collect is what makes peek run at all.
        ReportSection.section(model, ReportType.ALGORITHM, PosResultLabel.INIT_PC.getLabel())
                .withTables(parameters.getSegmentPaths().stream()
                        .peek(matrix -> matrix.withStyle(new EffectsTable()))
                        .collect(Collectors.toList()));
    }

    /**
     * Each effect section follows one layout: the per-segment matrices, then a combined segment
     * table, then the overall matrix.
     */
    private void writeResultTables(ReportModel model) {
        // Only the path coefficients section calls expand().
        ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_path_coefficients)
                .expand()
                .withTables(parameters.getSegmentPathCoefficients().stream()
                        .peek(matrix -> matrix.withStyle(new EffectsTable()))
                        .collect(Collectors.toList()))
                .addItem(parameters.getSegmentPathTable().withStyle(new EffectsTable()))
                .addItem(parameters.getPathCoefficients());
        
        // Intercepts are reported only for MEANCENTERED or UNSTANDARDIZED data; any other
        // standardization mode leaves this section out.
        if(settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.MEANCENTERED
        		|| settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.UNSTANDARDIZED) {

            ReportSection.section(model, ReportType.FINAL, Translation.IpaAlgorithm_intercepts)
                    .withTables(parameters.getSegmentUnstandardized().stream()
                            .peek(matrix -> matrix.withStyle(new EffectsTable()))
                            .collect(Collectors.toList()))
                    .addItem(parameters.getUnstandardized().withStyle(new EffectsTable()));
        }

        ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_total_effects)
                .withTables(parameters.getSegmentTotalEffects().stream()
                        .peek(matrix -> matrix.withStyle(new EffectsTable()))
                        .collect(Collectors.toList()))
                .addItem(parameters.getSegmentTotalTable().withStyle(new EffectsTable()))
                .addItem(parameters.getTotalEffects());

        ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_indirect_effects)
                .withTables(parameters.getSegmentIndirectEffects().stream()
                        .peek(matrix -> matrix.withStyle(new EffectsTable()))
                        .collect(Collectors.toList()))
                .addItem(parameters.getSegmentIndirectTable().withStyle(new EffectsTable()))
                .addItem(parameters.getIndirectEffects());

        ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_outer_weights)
                .withTables(parameters.getSegmentWeights().stream()
                        .peek(matrix -> matrix.withStyle(new EffectsTable()))
                        .collect(Collectors.toList()))
                .addItem(parameters.getWeights().withStyle(new EffectsTable()));

        ReportSection.section(model, ReportType.FINAL, Translation.ReportCommons_outer_loadings)
                .withTables(parameters.getSegmentLoadings().stream()
                        .peek(matrix -> matrix.withStyle(new EffectsTable()))
                        .collect(Collectors.toList()))
                .addItem(parameters.getLoadings().withStyle(new EffectsTable()));

        // The final partition is listed as the group assignment, and segment sizes are given both
        // as counts and as relative shares.
        ReportSection.section(model, ReportType.FINAL, Translation.PosAlgorithm_group_assignment)
                .addItem(parameters.getFinalPartition());
        ReportSection.section(model, ReportType.FINAL, Translation.PosAlgorithm_segment_sizes)
                .addItem(parameters.getSegmentSizes())
                .addItem(parameters.getSegmentSizesRelative());
    }

    private void writeQualityMeasures(ReportModel model) {
        // Folds the per-segment R squares, the overall R squares and the average weighted R square
        // into one matrix, which becomes the R square quality table.
        Matrix correlationMatrix = CorrelationModel.correlationMatrix(parameters.getSegmentRSquares(), true,
                parameters.getRSquares(), parameters.getAverageWeightedRSquare());

        ReportSection.section(model, ReportType.QUALITY, Translation.ReportCommons_r_square).addItem(correlationMatrix);
        ReportSection.section(model, ReportType.QUALITY, Translation.PosAlgorithm_change_in_objective_criterion)
                .addItem(parameters.getObjectiveHistory());
    }

    private void writeSegmentResults(ReportModel model) {
        // The segment count comes from the POS settings and not from the results. The loop is
        // 1-based, so with groups = 3 it adds three warnings formatted with 1, 2 and 3.
        int groups = settings.getPosAlgorithmSettings().getGroups();
        for (int i = 1; i <= groups; i++) {
            model.addWarning(String.format(Translation.Report_segment_x.translation(), i));
        }

        // The chart list holds groups entries, and every entry is the same getAverageWeightedRSquare()
        // object, not one value per segment. With zero groups the list is empty.
        model.addResultCharts(ReportOutput.POS_R_SQUARE_WEIGHTED, IntStream.range(0, groups)
                .mapToObj(index -> parameters.getAverageWeightedRSquare())
                .collect(Collectors.toList()));
        model.addResultCharts(ReportOutput.POS_R_SQUARE, parameters.getSegmentRSquares());
        model.addResultChart(ReportOutput.POS_PATH_COEFFICIENTS, parameters.getSegmentPathCoefficients());
        model.addResultChart(ReportOutput.POS_TOTAL_EFFECTS, parameters.getSegmentTotalEffects());
        model.addResultChart(ReportOutput.POS_INDIRECT_EFFECTS, parameters.getSegmentIndirectEffects());
        // The weights-and-loadings chart is fed the per-segment weighted R squares.
        model.addResultChart(ReportOutput.POS_WEIGHTS_AND_LOADINGS, parameters.getSegmentWeightedRSquares());
        model.addResultChart(ReportOutput.POS_WEIGHTS, parameters.getSegmentWeights());
        model.addResultChart(ReportOutput.POS_LOADINGS, parameters.getSegmentLoadings());
    }

    /**
     * Builds the parameter entries in a fixed order: manifest variable scores, then group
     * assignments, then any extra scores.
     */
    private LinkedList<ConfidenceCalculator> buildResultEntries(PlsResults results) {
        LinkedList<ConfidenceCalculator> entries = new LinkedList<>();

        Matrix table = results.getInput().getPrimaryTable();
        Set<String> usedNames = new HashSet<>();

        // The column keys are cast to Construct2 without a check, so every key of the primary
        // table must be a Construct2 for this loop to run.
        for (Construct2 construct : (List<Construct2>) table.getColumnKeys()) {
            // Only manifest columns are kept, and each caption is kept once. If two manifest
            // columns are both captioned "x1", only the first one met gives an entry.
            if (construct.isManifest() && !usedNames.contains(construct.getCaption())) {
                double[] scores = table.getColumn(construct);
                entries.add(ConfidenceCalculator.create(Translation.ReportCommons_manifest_variable_scores.translation(),
                        true, construct.getCaption(), scores, construct.getScaleInformation()));
                usedNames.add(construct.getCaption());
            }
        }

        // The group entry uses column 0 of the final partition as an ordinal scale bounded by that
        // column's own minimum and maximum. For example, assignments 1, 2, 2, 3 give the range 1
        // to 3.
        Matrix groups = results.getFinalPartition();
        entries.add(ConfidenceCalculator.create(Translation.ReportCommons_group_assignments.translation(),
                true, groups.getTitle().translation(), groups.getColumn(0), new ScaleInformation(ScaleType.ORDINAL,
                ScaleStatistics.min(groups.getColumn(0)), ScaleStatistics.max(groups.getColumn(0)))));

        // The primary table is read again here and combined with the report data's extra tables.
        // Whatever ReportHelper returns is appended after the group entry.
        entries.addAll(ReportHelper.collectOtherScores(results.getInput().getPrimaryTable(), data.getExtraTables()));

        return entries;
    }


}
