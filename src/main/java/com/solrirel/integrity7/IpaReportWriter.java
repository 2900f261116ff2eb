/*
 * Turns the results of an importance-performance analysis held in an IpaModel into report
 * sections, result charts and a list of score series. fillOutput drives everything: after the
 * shared builder writes its base content, it adds the standardized and rescaled data, each write
 * method adds its sections or charts in a fixed order, and buildScoreList then supplies the
 * per-variable series. The importance-performance maps are built only for the target construct
 * given at construction. A chain of helpers picks the non-formative latent variables that lead to
 * that construct, sorts them by caption, and cuts matching single-column tables of effects and
 * performances from the full model matrices.
 */
package com.solrirel.integrity7;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.ipa.ExogenousDepth;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.EffectsTable;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportOutput;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportType;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ReportHelper;
import com.solrirel.integrity6.ReportBuilder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.license4.Assertions;
import com.solrirel.licensing9.Translation;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Writes the report for one IPA run; settings, data, context and parameters are fields inherited
 * from the superclass and are read throughout.
 */
final class IpaReportWriter extends AbstractReport<WeightingModelReport, IpaModel> {

    /**
     * Target construct of the importance-performance maps: the root whose predecessors are
     * selected, the single column key of the effect tables, and the parameter of the map titles.
     */
    private Construct3 dataset;

    public IpaReportWriter(AlgorithmType model, Weighting settings, WeightingModelReport context, IpaModel parameters, ModelFileSettings filemodel, Construct3 dataset) {
        super(model, settings, context, parameters, filemodel);
        this.dataset = dataset;
    }

    @Override
    protected void fillOutput(ReportModel report) {
        // The shared builder writes its general content first, so the IPA sections come after it
        // in the report.
        ReportBuilder.buildReport(report, data, context);
        ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.ReportCommons_indicator_data_standardized)
                .addItem(parameters.getModel().getPrimaryTable());
        ReportSection.section(report, ReportType.MODEL_AND_DATA, Translation.IpaAlgorithm_indicator_data_rescaled)
                .addItem(parameters.getRescaledData());

        // writeStructuralModel sets the titles of the indicator total effects and the LV and MV
        // performance matrices before it adds them as items.
        writeStructuralModel(report);
        writeIndicatorEffects(report);
        writeWeights(report);
        writeOriginalEstimates(report);
        writeLvPerformances(report);

        // The score series are read from the same parameters as the sections and are attached once
        // all sections and charts are in place.
        report.setParameters(buildScoreList(data, parameters));
    }

    private void writeIndicatorEffects(ReportModel report) {
        // Maps are written only for the two depths that selectLatentVariables handles, so its
        // IllegalArgumentException is not reached from here. For any other depth this method adds
        // nothing.
        if (settings.getIpaAlgorithmSettings().getDepth() == ExogenousDepth.ALLEXOGENOUS_LV
                || settings.getIpaAlgorithmSettings().getDepth() == ExogenousDepth.DIRECT_EXOGENOUS_LVS) {
            // Each builder calls selectLatentVariables on its own. The selection and the caption
            // sort are the same each time, so all construct tables share one row order and both
            // indicator tables share another.
            Matrix<Construct3, Construct3> effects = buildEffectsTable(dataset, settings.getIpaAlgorithmSettings().getDepth(), parameters.getModel().getTotalEffects(), data.getConstructTable());
            effects.setTitle(Translation.IpaAlgorithm_construct_total_effects_for_x.withParameters(dataset));
            Matrix<Construct3, String> performance = buildPerformanceTable(dataset, settings.getIpaAlgorithmSettings().getDepth(), parameters.getLvPerformances(), data.getConstructTable());
            performance.setTitle(Translation.IpaAlgorithm_construct_performances_for_x.withParameters(dataset));

            ReportSection.section(report, ReportType.QUALITY,
                    Translation.IpaAlgorithm_importance_performance_map_x_constructs.withParameters(dataset))
                    .addChart(IpmaChartBuilder.buildChart(effects, performance))
                    .addItem(effects)
                    .addItem(performance);

            // Indicator rows come from the measurement map of the selected constructs only, so
            // indicators of formative constructs and of constructs outside the selection are left
            // out.
            Matrix<Construct2, String> indicatorPerformance = buildIndicatorScores(dataset, settings.getIpaAlgorithmSettings().getDepth(), parameters.getMvPerformances(), data.getConstructIndicatorMap(), data.getConstructTable());
            indicatorPerformance.setTitle(Translation.IpaAlgorithm_indicator_performances_for_x.withParameters(dataset));

            Matrix<Construct2, Construct3> indicatorEffects = buildIndicatorEffectsTable(dataset, settings.getIpaAlgorithmSettings().getDepth(), parameters.getIndicatorTotalEffects(), data.getConstructIndicatorMap(), data.getConstructTable());
            indicatorEffects.setTitle(Translation.IpaAlgorithm_indicator_total_effects_for_x.withParameters(dataset));

            ReportSection.section(report, ReportType.QUALITY,
                    Translation.IpaAlgorithm_importance_performance_map_x_indicators.withParameters(dataset))
                    .addChart(IpmaChartBuilder.buildChart(indicatorEffects, indicatorPerformance))
                    .addItem(indicatorEffects)
                    .addItem(indicatorPerformance);
        }
    }

    private void writeLvPerformances(ReportModel report) {
        report.addResultCharts(ReportOutput.IPA_LV_PERFORMANCE, parameters.getLvPerformances());
    }

    private void writeOriginalEstimates(ReportModel report) {
        report.addResultChart(ReportOutput.IPA_PATH_COEFFICIENTS_ORIGINAL, parameters.getModel().getPathCoefficients());
        report.addResultChart(ReportOutput.IPA_TOTAL_EFFECTS_ORIGINAL, parameters.getModel().getTotalEffects());
    }

    private void writeWeights(ReportModel report) {
        report.addResultChart(ReportOutput.IPA_WEIGHTS_RESCALED, parameters.getRescaledWeights());
        report.addResultChart(ReportOutput.IPA_WEIGHTS_ORIGINAL, parameters.getModel().getOuterWeights());
    }

    private void writeStructuralModel(ReportModel report) {
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients)
                .expand()
                .addItem(parameters.getModel().getPathCoefficients().withStyle(new EffectsTable()))
                .addItem(CorrelationModel.toList(parameters.getModel().getPathCoefficients(), ListOps.edgePairs(parameters.getModel().getConstructTable()),
                        Translation.ReportCommons_path_coefficients.translation()));

        // Intercepts are reported only when the PLS settings leave the data unstandardized.
        if (settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.UNSTANDARDIZED) {
            ReportSection.section(report, ReportType.FINAL, Translation.IpaAlgorithm_intercepts)
                    .addItem(parameters.getModel().getIntercepts().withStyle(new EffectsTable()));
        }

        // Construct-level total effects appear both as a styled matrix and as a pair list built
        // from ListOps.similarPairs, followed by the indicator total effects.
        Matrix<Construct3, Construct3> weighted = parameters.getModel().getTotalEffects();
        parameters.getIndicatorTotalEffects().setTitle(Translation.IpaAlgorithm_indicator_total_effects);
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_total_effects)
                .addItem(weighted.withStyle(new EffectsTable()))
                .addItem(CorrelationModel.toList(weighted, ListOps.similarPairs(parameters.getModel().getConstructTable()),
                        Translation.ReportCommons_total_effects.translation()))
                .addItem(parameters.getIndicatorTotalEffects().withStyle(new EffectsTable()));

        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_outer_weights)
                .addItem(parameters.getModel().getOuterWeights().withStyle(new EffectsTable()))
                .addItem(CorrelationModel.build(parameters.getModel().getOuterWeights(), ListOps.weightedPairs(parameters.getModel().getConstructIndicatorMap()),
                        Translation.ReportCommons_outer_weights,
                        Translation.ReportCommons_list));

        // The original and rescaled latent scores are titled so the two tables can be told apart
        // within the same section.
        parameters.getModel().getConstructScores().setTitle(Translation.IpaAlgorithm_original);
        parameters.getRescaledLatent().setTitle(Translation.IpaAlgorithm_rescaled);
        ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_latent_variables)
                .addItem(parameters.getModel().getConstructScores())
                .addItem(parameters.getRescaledLatent());

        parameters.getLvPerformances().setTitle(Translation.IpaAlgorithm_lv_performances);
        parameters.getMvPerformances().setTitle(Translation.IpaAlgorithm_mv_performances);
        ReportSection.section(report, ReportType.FINAL, Translation.IpaAlgorithm_performance)
                .addItem(parameters.getLvPerformances())
                .addItem(parameters.getMvPerformances());
    }

    /**
     * Builds the importance column: one row per selected construct and one column keyed by root,
     * each cell holding total at (construct, root), the total effect of that construct on root.
     * For example, with predecessors B and A of root Y, the rows are A then B, holding total(A,Y)
     * and total(B,Y).
     */
    private Matrix<Construct3, Construct3> buildEffectsTable(Construct3 root, ExogenousDepth depth, Matrix<Construct3, Construct3> total, AdjacencyMatrix<Construct3> adjacency) {
        List<Construct3> latents = selectLatentVariables(root, depth, adjacency);
        Matrix result = new Matrix(latents, List.of(root));

        for (Construct3 latent : latents) {
            result.setValue(latent, root, total.valueAt(latent, root));
        }

        return result;
    }

    /**
     * Each performance value is the first entry of the construct's row in the full performance
     * matrix. The single output column is keyed by the translated performance caption and is
     * filled by index 0.
     */
    private Matrix<Construct3, String> buildPerformanceTable(Construct3 root, ExogenousDepth depth, Matrix<Construct3, String> performance, AdjacencyMatrix<Construct3> adjacency) {
        List<Construct3> latents = selectLatentVariables(root, depth, adjacency);
        Matrix result = new Matrix(latents, List.of(Translation.IpaAlgorithm_performance.translation()));

        for (Construct3 latent : (List<Construct3>) result.getRowKeys()) {
            result.setValue(latent, 0, performance.getRow(latent)[0]);
        }

        return result;
    }

    /**
     * Follows the same pattern as buildPerformanceTable, but for indicators: rows are the
     * caption-sorted indicators of the selected constructs, and each value is the first entry of
     * that indicator's row in scores.
     */
    private Matrix<Construct2, String> buildIndicatorScores(Construct3 root, ExogenousDepth depth, Matrix<Construct2, String> scores, LoadingMatrix<Construct2, Construct3> loadings, AdjacencyMatrix<Construct3> adjacency) {
        List<Construct2> indicators = collectSortedIndicators(root, depth, loadings, adjacency);
        Matrix result = new Matrix(indicators, List.of(Translation.IpaAlgorithm_mv_performances.translation()));

        for (Construct2 indicator : (List<Construct2>) result.getRowKeys()) {
            result.setValue(indicator, 0, scores.getRow(indicator)[0]);
        }

        return result;
    }

    /**
     * Builds indicator importances: each cell is effects at (indicator, root), the total effect of
     * that indicator on the target construct.
     */
    private Matrix<Construct2, Construct3> buildIndicatorEffectsTable(Construct3 root, ExogenousDepth depth, Matrix<Construct2, Construct3> effects, LoadingMatrix<Construct2, Construct3> loadings, AdjacencyMatrix<Construct3> adjacency) {
        List<Construct2> indicators = collectSortedIndicators(root, depth, loadings, adjacency);
        Matrix result = new Matrix(indicators, List.of(root));

        for (Construct2 indicator : indicators) {
            result.setValue(indicator, root, effects.valueAt(indicator, root));
        }

        return result;
    }

    /**
     * Collects the indicators of every selected construct in construct order, then re-sorts them
     * by caption, so the final order no longer follows the constructs. No duplicate check is made,
     * so an indicator listed under two selected constructs is added twice.
     */
    private List<Construct2> collectSortedIndicators(Construct3 root, ExogenousDepth depth, LoadingMatrix<Construct2, Construct3> loadings, AdjacencyMatrix<Construct3> adjacency) {
        List<Construct3> latents = selectLatentVariables(root, depth, adjacency);
        List<Construct2> indicators = new ArrayList<>();

        for (Construct3 latent : latents) {
            for (Construct2 indicator : loadings.indicatorsOf(latent)) {
                indicators.add(indicator);
            }
        }

        // Orders by compareTo on the captions; compare only delegates to compareCaptions.
        Collections.sort(indicators, new Comparator<Construct2>() {
            public int compareCaptions(Construct2 first, Construct2 second) {
                return first.getCaption().compareTo(second.getCaption());
            }

            @Override
            public int compare(Construct2 o, Construct2 o1) {
                return compareCaptions(o, o1);
            }
        });

        return indicators;
    }

    /**
     * Picks the constructs whose importance is shown for root, either only its direct predecessors
     * or every construct with a path to it, depending on depth. Formative constructs are then
     * dropped and the rest sorted by caption. Any other depth throws IllegalArgumentException.
     */
    private List<Construct3> selectLatentVariables(Construct3 root, ExogenousDepth depth, AdjacencyMatrix<Construct3> adjacency) {
        List<Construct3> latents;
        switch (depth) {
            case DIRECT_EXOGENOUS_LVS:
                latents = adjacency.getPredecessors(root);
                break;
            case ALLEXOGENOUS_LV:
                latents = allPredecessors(root, adjacency);
                break;
            default:
                throw new IllegalArgumentException("Not supported.");
        }

        // Removal goes through the iterator so the list can change while it is walked; calling
        // remove on the list inside a for-each loop would throw ConcurrentModificationException.
        Iterator<Construct3> iterator = latents.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isFormative()) {
                iterator.remove();
            }
        }
        // Sorting by caption gives every table built from this list the same row order, whatever
        // the node order of the adjacency matrix.
        Collections.sort(latents, new Comparator<Construct3>() {
            public int compareCaptions(Construct3 first, Construct3 second) {
                return first.getCaption().compareTo(second.getCaption());
            }

            @Override
            public int compare(Construct3 o, Construct3 o1) {
                return compareCaptions(o, o1);
            }
        });

        Assertions.assertNotNull(latents);
        Assertions.assertNotNull(latents.size() > 0);

        return latents;
    }

    /**
     * Gathers score series in a fixed order: original manifest columns, rescaled manifest columns,
     * original latent scores, rescaled latent scores, the weighting vector if present, and finally
     * the extra scores from ReportHelper. The original manifest and latent series pass true as the
     * second argument; all others pass false.
     */
    private LinkedList<ConfidenceCalculator> buildScoreList(WeightingModelReport data, IpaModel parameters) {
        LinkedList<ConfidenceCalculator> parameterSet = new LinkedList<>();
        Matrix<?, Construct2> primary = parameters.getModel().getPrimaryTable();
        Set<String> added = new HashSet<>();

        // each manifest variable name is listed only once
        for (Construct2 manifest : primary.getColumnKeys()) {
            // Duplicates are judged by caption, not by column key, so two columns with equal
            // captions yield one series, taken from the first of them.
            if (manifest.isManifest() && !added.contains(manifest.getCaption())) {
                double[] index = primary.getColumn(manifest);
                parameterSet.add(ConfidenceCalculator.create(Translation.ReportCommons_manifest_variable_scores.translation(), true, manifest.getCaption(),
                        index, manifest.getScaleInformation()));
                added.add(manifest.getCaption());
            }
        }

        Matrix<?, Construct2> predictors = parameters.getRescaledData();

        // The rescaled columns get no caption check, so every manifest column of the rescaled data
        // produces its own series.
        for (Construct2 manifest : predictors.getColumnKeys()) {
            if (manifest.isManifest()) {
                double[] index = predictors.getColumn(manifest);
                parameterSet.add(ConfidenceCalculator.create(Translation.IpaAlgorithm_rescaled_mv_scores.translation(), false, manifest.getCaption(),
                        index, manifest.getScaleInformation()));
            }
        }

        Matrix<?, Construct3> matrix = parameters.getModel().getConstructScores();

        // Latent scores carry no stored scale range, so one is built from the construct's scale
        // type and the smallest and largest value in its column. For example, scores 2.5, 4.0 and
        // 3.1 give a range of 2.5 to 4.0.
        for (Construct3 latent : matrix.getColumnKeys()) {
            double[] scores = matrix.getColumn(latent);
            parameterSet.add(ConfidenceCalculator.create(Translation.ReportCommons_latent_variable_scores.translation(), true,
                    Translation.ReportCommons_lv_scores.translation() + " - " + latent.getCaption(), scores,
                    new ScaleInformation(latent.getScaleType(), ScaleStatistics.min(scores), ScaleStatistics.max(scores))));
        }

        Matrix<?, Construct3> mat2 = parameters.getRescaledLatent();

        for (Construct3 latent : mat2.getColumnKeys()) {
            double[] scores = mat2.getColumn(latent);
            parameterSet.add(ConfidenceCalculator.create(Translation.IpaAlgorithm_rescaled_lv_scores.translation(), false,
                    Translation.ReportCommons_lv_scores.translation() + " - " + latent.getCaption(),
                    scores, new ScaleInformation(latent.getScaleType(), ScaleStatistics.min(scores), ScaleStatistics.max(scores))));
        }

        // The weighting vector is optional. When the table exists, only its first row is used,
        // labelled with the first column key, and its scale is taken as metric with the row's own
        // minimum and maximum.
        Matrix<?, String> strings = parameters.getModel().getStringTable();

        if (strings != null) {
            double[] scores = strings.getRow(0);
            parameterSet.add(ConfidenceCalculator.create(Translation.AlgorithmDialog_weighting_vector.translation(), false,
                    Translation.AlgorithmDialog_weighting_vector.translation() + " - " + strings.getColumnKeys().get(0),
                    scores, new ScaleInformation(ScaleType.METRIC, ScaleStatistics.min(scores), ScaleStatistics.max(scores))));
        }

        // Further scores come from ReportHelper, which is given the primary table and the extra
        // tables of the report data.
        parameterSet.addAll(ReportHelper.collectOtherScores(parameters.getModel().getPrimaryTable(), data.getExtraTables()));

        return parameterSet;
    }

    /** The constructs from which a path of one or more arrows leads to the root, in node order. */
    private static List<Construct3> allPredecessors(Construct3 root, AdjacencyMatrix<Construct3> adjacency) {
        // A node counts as a predecessor when its entry at (node, root) in this matrix is nonzero;
        // any nonzero value, positive or negative, qualifies.
        Matrix<Construct3, Construct3> reach = adjacency.getSimilarityMatrix();
        List<Construct3> predecessors = new ArrayList<>();
        for (Construct3 node : adjacency.getNodes())
            if (reach.valueAt(node, root) != 0)
                predecessors.add(node);
        return predecessors;
    }
}
