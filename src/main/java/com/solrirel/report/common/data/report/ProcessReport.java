/*
 * Assembles the report for a PROCESS run. fillOutput calls a fixed sequence of private methods,
 * and each one titles or styles matrices taken from the parameters holder. It then places them,
 * with charts or notes, into sections of the ReportModel typed MODEL_AND_DATA, FINAL or QUALITY.
 * After the sections, the store methods register chosen matrices as result outputs keyed by
 * ReportOutput constants, and addAllTables gives the model one combined list of score tables. The
 * graph passed to the constructor supplies edge pairs for the path coefficient list and the
 * constructs scanned for simple slope charts.
 */
package com.solrirel.report.common.data.report;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.core.data.matrix.format.Evaluator;
import com.solrirel.core.matrix.table.style.TableStyles;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ChartFactory;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license7.ProcessAnalysisData;
import com.solrirel.algorithm.process.bootstrapping.sample.LicenseStateHolder;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds the report sections and stored outputs for the PROCESS algorithm results.
 */
public final class ProcessReport extends AbstractReport<ProcessAnalysisData, LicenseStateHolder> {

    /**
     * Construct graph read by addPathCoefficients for edge pairs and by addSimpleSlopes to find
     * moderators; the constructor is the only place in this class that assigns it.
     */
    private AdjacencyMatrix<Construct3> modelGraph;

    /**
     * Hands the PROCESS algorithm type and the run inputs to AbstractReport, which supplies the
     * data, parameters, settings and context used below, since this class declares none of them.
     */
    public ProcessReport(Weighting algorithmWeighting,
            ProcessAnalysisData data, LicenseStateHolder parameters, 
            ModelFileSettings fileSettings,
            AdjacencyMatrix<Construct3> modelGraph) {
        super(AlgorithmType.PROCESS, algorithmWeighting, data, parameters, fileSettings);
        this.modelGraph = modelGraph;
    }

    /**
     * Sections are requested in this order, and the store calls and addAllTables run only after
     * every section method. addLatentVariables sets the scores title before addSimpleSlopes reads
     * the scores, and addCronbachsAlpha titles and styles the alpha matrix before
     * storeRSquareResults stores it.
     */
    @Override
    protected void fillOutput(ReportModel report) {
        addModelReports(report);
        addPathCoefficients(report);
        addIndirectEffects(report);
        addTotalEffects(report);
        addIntercepts(report);
        addConditionalDirectEffects(report);
        addConditionalIndirectEffects(report);
        addLatentVariables(report);
        addRSquare(report);
        addFSquare(report);
        addCronbachsAlpha(report);
        addCollinearityStatistics(report);
        addSimpleSlopes(report);
        storeProcessResults(report);
        storeRSquareResults(report);
        addAllTables(report);
    }

    /**
     * Adds four MODEL_AND_DATA sections: inner and outer model from the analysis data, each
     * wrapped with an Evaluator style, then the original indicator data and its correlations from
     * the parameters.
     */
    private void addModelReports(ReportModel report) {
        ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.Report_inner_model)
                .addItem(this.data.getInnerModel().withStyle(new Evaluator()));
        ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.Report_outer_model)
                .addItem(this.data.getOuterModel().withStyle(new Evaluator()));
        ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.Report_indicator_data_original)
                .addItem(this.parameters.getIndicatorData());
        // The title is set on the correlation matrix before it is added, so the item carries the
        // empirical correlation matrix title.
        this.parameters.getIndicatorCorrelations().setTitle(Translation.PlsAlgorithm_empirical_correlation_matrix);
        ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.ReportCommons_indicator_data_corellations)
                .addItem(this.parameters.getIndicatorCorrelations());
    }

    private void addPathCoefficients(ReportModel report) {
        // The control variables setting decides between two section layouts. Both add the focal
        // path coefficient table, a list that pairs the coefficients with the graph's edge pairs,
        // and a bar chart with 0.0 as its last argument. Only this branch titles the control
        // variables matrix and appends it as the final item.
        if (this.settings.getProcessAlgorithmSettings().isConsiderControlVariables()) {
            this.parameters.getPathCoefficients().setTitle(Translation.ProcessAlgorithm_focal_variables);
            this.parameters.getControlVariables().setTitle(Translation.ProcessAlgorithm_control_variables);
            ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients)
                    .expand()
                    .addItem(this.parameters.getPathCoefficients().withStyle(new EffectsTable()))
                    .addItem(CorrelationModel.toList(
                            this.parameters.getPathCoefficients(),
                            ListOps.edgePairs(this.modelGraph),
                            Translation.ReportCommons_path_coefficients.translation()))
                    .addChart(ChartFactory.barChartFromMatrix(
                            Translation.ReportCommons_bar_chart,
                            Translation.ReportCommons_path_coefficients,
                            this.parameters.getPathCoefficients(),
                            0.0))
                    .addItem(this.parameters.getControlVariables().withStyle(new EffectsTable()));
        } else {
            // Without control variables, only the focal title is set and the control variables
            // matrix is neither titled nor shown.
            this.parameters.getPathCoefficients().setTitle(Translation.ProcessAlgorithm_focal_variables);
            ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients)
                    .expand()
                    .addItem(this.parameters.getPathCoefficients().withStyle(new EffectsTable()))
                    .addItem(CorrelationModel.toList(
                            this.parameters.getPathCoefficients(),
                            ListOps.edgePairs(this.modelGraph),
                            Translation.ReportCommons_path_coefficients.translation()))
                    .addChart(ChartFactory.barChartFromMatrix(
                            Translation.ReportCommons_bar_chart,
                            Translation.ReportCommons_path_coefficients,
                            this.parameters.getPathCoefficients(),
                            0.0));
        }
    }

    private void addIndirectEffects(ReportModel report) {
        // Row count of the specific indirect effects matrix decides the layout. With at least one
        // row, two FINAL sections are added: total indirect effects and specific indirect effects.
        // With 0 rows, a single section holding only an info note replaces both.
        if (this.parameters.getSpecificIndirectEffects().rows() > 0) {
            ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_total_indirect_effects)
                    .addItem(this.parameters.getIndirectEffects().withStyle(new EffectsTable()));
            ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_specific_indirect_effects)
                    .addItem(this.parameters.getSpecificIndirectEffects());
        } else {
            // The note-only section uses the general indirect effects title, not either of the two
            // table titles.
            ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_indirect_effects)
                    .addNote(Translation.common_info, Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
        }
    }

    /**
     * Total effects always get a FINAL section with the EffectsTable style, whatever the indirect
     * effects case.
     */
    private void addTotalEffects(ReportModel report) {
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_total_effects)
                .addItem(this.parameters.getTotalEffects().withStyle(new EffectsTable()));
    }

    /**
     * Intercepts use a title from the IPA translations; the same matrix is later passed to every
     * simple slope chart.
     */
    private void addIntercepts(ReportModel report) {
        ReportSection.section(report, ReportType.FINAL, Translation.IpaAlgorithm_intercepts)
                .addItem(this.parameters.getIntercepts().withStyle(new EffectsTable()));
    }

    private void addConditionalDirectEffects(ReportModel report) {
        ReportSection.section(report, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_direct_effects)
                .addItem(this.parameters.getConditionalDirectEffects().withStyle(new EffectsTable()));
    }

    /**
     * Uses the same row count test as addIndirectEffects, so conditional indirect effects show a
     * table exactly when indirect effects do. Unlike there, the section title is the same in both
     * branches.
     */
    private void addConditionalIndirectEffects(ReportModel report) {
        if (this.parameters.getSpecificIndirectEffects().rows() > 0) {
            ReportSection.section(report, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_indirect_effects)
                    .addItem(this.parameters.getConditionalIndirectEffects().withStyle(new EffectsTable()));
        } else {
            ReportSection.section(report, ReportType.FINAL, Translation.ProcessAlgorithm_conditional_indirect_effects)
                    .addNote(Translation.common_info, Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
        }
    }

    /**
     * All four latent variable matrices are titled first and then added in one section as scores,
     * correlations, covariances, descriptives.
     */
    private void addLatentVariables(ReportModel report) {
        this.parameters.getScores().setTitle(Translation.ReportCommons_scores);
        this.parameters.getCorrelations().setTitle(Translation.ReportCommons_correlations);
        this.parameters.getCovariances().setTitle(Translation.ReportCommons_covariances);
        this.parameters.getDescriptives().setTitle(Translation.ReportCommons_descriptives);
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_latent_variables)
                .addItem(this.parameters.getScores())
                .addItem(this.parameters.getCorrelations())
                .addItem(this.parameters.getCovariances())
                .addItem(this.parameters.getDescriptives());
    }

    private void addSimpleSlopes(ReportModel report) {
        // A moderator is a Construct3 from the result graph that has at least one indicator with
        // exactly one path. The null check on getIndicators() must come before the stream over
        // them, or a construct without indicators would throw here.
        List<Construct3> moderators = this.modelGraph.getNodes().stream()
                .filter(node -> node instanceof Construct3)
                .filter(construct -> construct.getIndicators() != null)
                .filter(construct -> construct.getIndicators().stream()
                .anyMatch(i -> i.getSources().size() == 1))
                .collect(Collectors.toList());
        // The section is created only when at least one moderator was found, so a model without
        // one gets no empty simple slope section.
        if (!moderators.isEmpty()) {
            ReportSection section = ReportSection.section(report, ReportType.FINAL, Translation.PlsAlgorithm_simple_slope_analysis);
            // The single-source filter is applied again per indicator, so a construct with three
            // indicators of which one has a single source yields one chart, not three. Each chart
            // combines that construct and indicator with the path coefficients, intercepts, latent
            // scores and the inherited context.
            for (Construct3 variable : moderators) {
                variable.getIndicators().stream()
                        .filter(indicator -> indicator.getSources().size() == 1)
                        .forEach(indicator ->
                                section.addChart(ChartFactory.slopeChartWithStats(
                                        variable,
                                        indicator,
                                        this.parameters.getPathCoefficients(),
                                        this.parameters.getIntercepts(),
                                        this.parameters.getScores(),
                                        context)));
            }
        }
    }

    /**
     * Both collinearity matrices land in one QUALITY section: the focal matrix titled as focal
     * variables first, then the control matrix titled as control variables. Unlike
     * addPathCoefficients, this happens whether or not control variables are enabled.
     */
    private void addCollinearityStatistics(ReportModel report) {
        this.parameters.getCollinearity().withStyle(TableStyles.vifStyle());
        this.parameters.getCollinearity().setTitle(Translation.ProcessAlgorithm_focal_variables);
        this.parameters.getControlCollinearity().setTitle(Translation.ProcessAlgorithm_control_variables);
        ReportSection.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_collinearity_statistinc_vif)
                .addItem(this.parameters.getCollinearity().withStyle(new EffectsTable()))
                .addItem(this.parameters.getControlCollinearity().withStyle(new EffectsTable()));
    }

    private void addCronbachsAlpha(ReportModel report) {
        // The style is attached to the Cronbach's alpha matrix itself, because that matrix is added
        // as an item directly.
        this.parameters.getCronbachsAlpha().withStyle(new InfoProvider());
        this.parameters.getCronbachsAlpha().setTitle(Translation.ReportCommons_cronbachs_alpha);
        // The row bar chart gets TableStyles.RELIABILITY_THRESHOLD as its last argument, where the
        // R-square row charts pass 0.0.
        ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_cronbachs_alpha)
                .addItem(this.parameters.getCronbachsAlpha())
                .addChart(ChartFactory.barChartFromRows(
                        Translation.PlsAlgorithm_cronbachs_alpha_chart,
                        this.parameters.getCronbachsAlpha(),
                        TableStyles.RELIABILITY_THRESHOLD));
    }

    /**
     * The f-square matrix gets TableStyles.fSquareStyle through one call, then is added wrapped
     * with an EffectsTable style. Its bar chart passes TableStyles.F_SQUARE_MEDIUM as the last
     * argument.
     */
    private void addFSquare(ReportModel report) {
        this.parameters.getFSquare().withStyle(TableStyles.fSquareStyle());
        ReportSection.section(report, ReportType.QUALITY, Translation.PlsAlgorithm_f_square)
                .addItem(this.parameters.getFSquare().withStyle(new EffectsTable()))
                .addChart(ChartFactory.barChartFromMatrix(
                        Translation.ReportCommons_bar_chart,
                        Translation.PlsAlgorithm_f_square,
                        this.parameters.getFSquare(),
                        TableStyles.F_SQUARE_MEDIUM));
    }

    /**
     * Both R-square vectors are titled first, then merged into a single item through
     * CorrelationModel.fromList, in the order plain then adjusted. Each vector also gets its own
     * row chart with 0.0 as the last argument.
     */
    private void addRSquare(ReportModel report) {
        this.parameters.getRSquare().setTitle(Translation.ReportCommons_r_square);
        this.parameters.getRSquareAdjusted().setTitle(Translation.PlsAlgorithm_r_square_adjusted);
        ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_r_square)
                .addItem(CorrelationModel.fromList(List.of(this.parameters.getRSquare(), this.parameters.getRSquareAdjusted())))
                .addChart(ChartFactory.barChartFromRows(
                        Translation.PlsAlgorithm_r_square_chart,
                        this.parameters.getRSquare(),
                        0.0))
                .addChart(ChartFactory.barChartFromRows(
                        Translation.PlsAlgorithm_r_square_adjusted_chart,
                        this.parameters.getRSquareAdjusted(),
                        0.0));
    }

    /**
     * Registers four single result outputs with addResultChart: path coefficients, total effects,
     * total indirect effects and f-square. It runs after every section method has titled or styled
     * these matrices.
     */
    private void storeProcessResults(ReportModel report) {
        report.addResultChart(ReportOutput.PROCESS_PATH_COEFFICIENTS, this.parameters.getPathCoefficients());
        report.addResultChart(ReportOutput.PROCESS_TOTAL_EFFECTS, this.parameters.getTotalEffects());
        report.addResultChart(ReportOutput.PROCESS_INDIRECT_EFFECTS, this.parameters.getIndirectEffects());
        report.addResultChart(ReportOutput.PROCESS_F_SQUARE_EFFECTS, this.parameters.getFSquare());
    }

    /**
     * Uses addResultCharts rather than addResultChart for R-square, adjusted R-square and
     * Cronbach's alpha, each under its own ReportOutput key.
     */
    private void storeRSquareResults(ReportModel report) {
        report.addResultCharts(ReportOutput.PROCESS_R_SQUARE, this.parameters.getRSquare());
        report.addResultCharts(ReportOutput.PROCESS_R_SQUARE_ADJUSTED, this.parameters.getRSquareAdjusted());
        report.addResultCharts(ReportOutput.PROCESS_R_CRONBACHS_ALPHA, this.parameters.getCronbachsAlpha());
    }

    /**
     * The assert is evaluated only when Java assertions are enabled; otherwise the null check does
     * not run and the helper calls below receive the indicator data as is.
     */
    private void addAllTables(ReportModel report) {
        assert this.parameters.getIndicatorData() != null;
        // This local list shadows the parameters field, which is why the following lines must
        // write this.parameters to reach the holder.
        LinkedList parameters = new LinkedList<>();
        // Order of the combined list is latent variable scores, then manifest indicator data, then
        // other scores built from the indicator data together with the analysis data's extra
        // tables.
        parameters.addAll(ReportHelper.collectLatentVariableScores(this.parameters.getScores()));
        parameters.addAll(ReportHelper.collectManifestVariableScores(this.parameters.getIndicatorData()));
        parameters.addAll(ReportHelper.collectOtherScores(this.parameters.getIndicatorData(), this.data.getExtraTables()));
        // The finished list is handed to the report in one call, as the last step of fillOutput.
        report.setParameters(parameters);
    }

}
