/*
 * Runs an IPA analysis on top of a PLS estimation for one target construct, chosen by caption from
 * the IPA settings. estimate casts its input and calls estimateAlgorithm. That method runs PLS,
 * maps each construct to its predecessors in the construct graph, maps those constructs to the
 * indicators of themselves and their predecessors, and then builds an IpaModel from the PLS
 * results. The two maps and the selected construct are instance state filled during estimation and
 * read later by computeEffects and createIpaStep, so estimation must run before report creation.
 */
package com.solrirel.integrity7;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ipa.ExogenousDepth;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.core.stats.IndexKey;
import com.solrirel.core.ScaleStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class IpaAlgorithm extends AbstractAlgorithm {

    /**
     * Each construct of the graph mapped to constructs found before it: all ancestors or only
     * direct predecessors, depending on the depth setting. Filled by determineExogenousLatents and
     * never cleared, so a second run overwrites entries key by key.
     */
    private final Map<Construct3, List<Construct3>> exogenousPredecessors;
    /**
     * Each key of exogenousPredecessors mapped to the indicators that load on it or on any of its
     * listed predecessors; filled by collectManifestsPerLatent and used to choose which indicators
     * get a performance value.
     */
    private final Map<Construct3, List<Construct2>> latentManifestMap;
    private ModelFileSettings settings;
    /**
     * The target construct whose caption matches the configured construct name; null until
     * estimateAlgorithm has run.
     */
    private Construct3 constructNode;

    public IpaAlgorithm() {
        super(AlgorithmType.IPA);
        exogenousPredecessors = new HashMap<>();
        latentManifestMap = new HashMap<>();
    }

    /**
     * Needs constructNode set by an earlier estimateAlgorithm call; before that the writer
     * receives null.
     */
    protected AbstractReport<WeightingModelReport, IpaModel> createIpaStep(WeightingModelReport algorithmData, IpaModel ipaReport, ModelFileSettings settings2) {
        return new IpaReportWriter(AlgorithmType.IPA, context, algorithmData, ipaReport, settings2, constructNode);
    }

    protected IpaModel estimateAlgorithm(WeightingModelReport algorithmData, ModelFileSettings settings) {
        assert algorithmData != null : "algorithmData!=null";
        assert settings != null : "settings!=null";
        // Kept for computeEffects and determineExogenousLatents; this is the caller's settings
        // object, so the bootstrapping change below is made on it in place.
        this.settings = settings;
        // disable bootstrapping in IPA
        settings.getPlsAlgorithmSettings().setBootstrappingAmount(null);
        String constructName = this.settings.getIpaAlgorithmSettings().getConstruct();
        // Scans every construct rather than stopping at the first match, so with duplicate
        // captions the last one in node order is chosen. With no match the field keeps its
        // previous value, and only the assertion, when enabled, catches it.
        for (Construct3 construct : algorithmData.getConstructTable().getNodes()) {
            if (construct.getCaption().equals(constructName)) {
                this.constructNode = construct;
            }
        }
        assert this.constructNode != null;
        IpaModel ipaReport = null;
        // shouldContinue is checked again before each step, so a run disabled midway stops between
        // steps and returns null when the report step was not reached.
        if (shouldContinue()) {
            LicenseServerSettings plsReport = null;
            if (shouldContinue()) {
                // The PLS run must come first because its report feeds computeEffects; it gets a
                // no-op progress reporter so only this one step shows in progress.
                UniqueIdHolder step = startProgress(1, Translation.IpaAlgorithm_running_pls);
                plsReport = (LicenseServerSettings) new PlsAlgorithm()
                        .createStageEstimator(algorithmData, settings, ProgressReporter.noOp());
                finishProgress(step);
            }
            if (shouldContinue()) {
                UniqueIdHolder step = startProgress(1, Translation.IpaAlgorithm_determining_exogenous_latent_variables);
                determineExogenousLatents(algorithmData.getConstructTable());
                finishProgress(step);
            }
            if (shouldContinue()) {
                UniqueIdHolder step = startProgress(1, Translation.IpaAlgorithm_determining_exogenous_manifest_variables);
                // Must follow determineExogenousLatents, since it iterates the keys that step put
                // into exogenousPredecessors.
                collectManifestsPerLatent(algorithmData.getConstructIndicatorMap());
                finishProgress(step);
            }
            if (shouldContinue()) {
                UniqueIdHolder step = startProgress(1, Translation.IpaAlgorithm_assembling_report);
                ipaReport = computeEffects(plsReport);
                finishProgress(step);
            }
        }
        return ipaReport;
    }

    /**
     * Calculate and wrap the results.
     */
    private IpaModel computeEffects(LicenseServerSettings plsReport) {
        IpaModel ipaReport = new IpaModel(plsReport, constructNode, exogenousPredecessors, latentManifestMap);
        // Indicator values are clamped into each indicator's scale range before any effect or
        // performance is computed; the raw data stays unclamped for the standard deviations below.
        Matrix<String, Construct2> scaledData = rescaleToScaleRange(plsReport.getRawData());
        ipaReport.setScaledData(scaledData);
        Matrix loadings;
        // With standardized PLS the loadings are recomputed by IndexKey.standardize from the outer
        // weights, the outer loadings and the standard deviation of each raw indicator column;
        // otherwise the outer loadings are used through copy().
        if (settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.STANDARDIZED) {
            loadings = IndexKey.standardize(plsReport.getOuterWeights(), plsReport.getOuterLoadings(), standardDeviations(plsReport.getRawData()));
        } else {
            loadings = plsReport.getOuterLoadings().copy();
        }
        ipaReport.setLoadings(loadings);

        Matrix effects = IndexKey.buildTotalEffects(plsReport.getOuterWeights(), context, scaledData, loadings);
        // the rescaled construct scores, one case a row
        ipaReport.setPathMatrix(effects.transpose());
        // an indicator's total effect on a construct: its rescaled weight times its construct's total effect
        ipaReport.setEffects(loadings.multiply(plsReport.getTotalEffects()));
        // Latent performances come from the rows of the effect matrix, indicator performances from
        // the clamped data columns.
        ipaReport.setLatentPerformances(transformLvPerformances(effects));
        ipaReport.setManifestPerformances(transformMvPerformances(scaledData));
        return ipaReport;
    }

    /**
     * Builds a one-column matrix keyed by indicator, holding ScaleStatistics.computeStatistic over
     * each indicator's clamped values, and keeps only indicators listed in latentManifestMap. If
     * that map is empty, as when the depth setting is neither handled mode, no indicator is kept.
     */
    private Matrix<Construct2, String> transformMvPerformances(Matrix<String, Construct2> scaledData) {
        Matrix mvPerformances = new Matrix<>(scaledData.getColumnKeys(), List.of(Translation.IpaAlgorithm_mv_performances.translation()));
        MatrixBuilder builder = MatrixBuilder.of(mvPerformances);
        for (int i = 0; i < mvPerformances.rows(); i++) {
            Construct2 construct = (Construct2) mvPerformances.getRowKey(i);
            if (latentManifestMap.values().stream().anyMatch(manifests -> manifests.contains(construct))) {
                double performance = ScaleStatistics.computeStatistic(scaledData.getColumn(construct), context);
                mvPerformances.set(i, 0, performance);
            } else {
                builder.removeRow(i);
            }
        }
        return builder.build();
    }

    /**
     * Builds a one-column matrix keyed by the effect matrix's row keys; formative constructs are
     * dropped, and each other construct gets ScaleStatistics.computeStatistic over its row.
     */
    private Matrix<Construct3, String> transformLvPerformances(Matrix<String, Construct3> totalIpaMatrix) {
        Matrix lvPerformances = new Matrix<>(totalIpaMatrix.getRowKeys(), List.of(Translation.IpaAlgorithm_lv_performances.translation()));
        MatrixBuilder builder = MatrixBuilder.of(lvPerformances);
        for (int i = 0; i < lvPerformances.rows(); i++) {
            Construct3 construct = (Construct3) lvPerformances.getRowKey(i);
            if (construct.isFormative()) {
                builder.removeRow(i);
            } else {
                double performance = ScaleStatistics.computeStatistic(totalIpaMatrix.getRow(totalIpaMatrix.rowIndex(construct)), context);
                lvPerformances.set(i, 0, performance);
            }
        }
        return builder.build();
    }

    /**
     * Returns a copy of the data in which each value is passed through ScaleStatistics.clamp with
     * its indicator's scale bounds. Example: on a scale with minimum 1 and maximum 7, a value of 9
     * goes in as clamp(1, 7, 9, context).
     */
    private Matrix<String, Construct2> rescaleToScaleRange(Matrix<String, Construct2> algorithmData) {
        Matrix scaledData = algorithmData.copy();
        for (int i = 0; i < scaledData.columns(); i++) {
            ScaleInformation scale = ((Construct2) scaledData.getColumnKey(i)).getScaleInformation();
            for (int j = 0; j < scaledData.rows(); j++) {
                double actualValue = scaledData.get(j, i);
                // The whole original column i, read for the observed minimum or maximum when a
                // bound is unset.
                double[] row = algorithmData.getColumn(i);
                // Double.MIN_VALUE / Double.MAX_VALUE mark an unset bound; the observed range is used instead
                double min = scale.getMinValue().doubleValue() == Double.MIN_VALUE ? ScaleStatistics.computeMinimum(row, context) : scale.getMinValue().doubleValue();
                double max = scale.getMaxValue().doubleValue() == Double.MAX_VALUE ? ScaleStatistics.computeMaximum(row, context) : scale.getMaxValue().doubleValue();
                actualValue = ScaleStatistics.clamp(min, max, actualValue, context);
                scaledData.set(j, i, actualValue);
            }
        }
        return scaledData;
    }

    /**
     * For each key of exogenousPredecessors, collects each indicator with a nonzero entry for that
     * construct or for any of its predecessors, in the indicator map's row order. Example: if X
     * has predecessors [A] and indicator m1 loads only on A, m1 is listed under X.
     */
    private void collectManifestsPerLatent(LoadingMatrix<Construct2, Construct3> indicatorMap) {
        for (Construct3 latent : this.exogenousPredecessors.keySet()) {
            List<Construct2> manifests = new ArrayList<>();
            for (Construct2 mv : indicatorMap.getRowKeys()) {
                if (indicatorMap.valueAt(mv, latent) != 0) {
                    manifests.add(mv);
                } else {
                    for (Construct3 preLv : this.exogenousPredecessors.get(latent)) {
                        if (indicatorMap.valueAt(mv, preLv) != 0) {
                            manifests.add(mv);
                        }
                    }
                }
            }
            this.latentManifestMap.put(latent, manifests);
        }
    }

    /**
     * Gives every node of the construct graph, not only exogenous ones, a predecessor list: all
     * ancestors for ALLEXOGENOUS_LV, direct predecessors for DIRECT_EXOGENOUS_LVS. Any other depth
     * leaves the map as it was.
     */
    private void determineExogenousLatents(AdjacencyMatrix<Construct3> matrixGraph) {
        assert settings.getIpaAlgorithmSettings().getDepth() != null;
        List<Construct3> latents = matrixGraph.getNodes();
        if (settings.getIpaAlgorithmSettings().getDepth() == ExogenousDepth.ALLEXOGENOUS_LV) {
            for (Construct3 eLv : latents) {
                List<Construct3> preList = new ArrayList<>();
                collectLatentPath(eLv, null, preList, matrixGraph);
                exogenousPredecessors.put(eLv, preList);
            }
        } else if (settings.getIpaAlgorithmSettings().getDepth() == ExogenousDepth.DIRECT_EXOGENOUS_LVS) {
            for (Construct3 eLv : latents) {
                List<Construct3> preList = new ArrayList<>();
                collectDirectPredecessors(eLv, preList, matrixGraph);
                exogenousPredecessors.put(eLv, preList);
            }
        }
    }

    /**
     * Depth-first walk up the predecessor edges. A construct argument is added to the collector
     * only when lastSource is set, so the starting construct is left out. A list argument recurses
     * into each construct not yet collected, which also stops repeat visits. Example: with edges A
     * to B and B to C, starting at C collects B and then A, giving [B, A].
     */
    private void collectLatentPath(Object directionalObject, Construct3 lastSource, List<Construct3> collector, AdjacencyMatrix<Construct3> matrixGraph) {
        if (directionalObject instanceof Construct3) {
            Construct3 lv = (Construct3) directionalObject;
            List<Construct3> preList = (List) matrixGraph.getPredecessors(lv);
            if (lastSource != null) {
                collector.add(lv);
            }
            Construct3 child = lv;
            collectLatentPath(preList, child, collector, matrixGraph);
        } else if (directionalObject instanceof List) {
            List<Construct3> preList = (List<Construct3>) directionalObject;
            for (Construct3 lv : preList) {
                if (!collector.contains(lv)) {
                    collectLatentPath(lv, lastSource, collector, matrixGraph);
                }
            }
        }
    }

    /**
     * Adds each node with an edge into eLv, in the graph's node order.
     */
    private void collectDirectPredecessors(Construct3 eLv, List<Construct3> preList, AdjacencyMatrix<Construct3> matrixGraph) {
        for (Construct3 lv : matrixGraph.getNodes()) {
            if (matrixGraph.hasEdge(lv, eLv)) {
                preList.add(lv);
            }
        }
    }

    @Override
    protected void releaseResources() {
        // Starts BlocklistScanner and ClockSkewChecker, then runs the checks of the
        // IntegrityChecker instance.
        BlocklistScanner.start();
        ClockSkewChecker.start();
        IntegrityChecker.getInstance().runChecks();
    }

    @Override
    protected AbstractReport createReport(DataModel algorithmData, IndicatorModel result, ModelFileSettings settings) {
        return createIpaStep((WeightingModelReport) algorithmData, (IpaModel) result, settings);
    }

    @Override
    protected IndicatorModel estimate(DataModel algorithmData, ModelFileSettings settings) {
        return estimateAlgorithm((WeightingModelReport) algorithmData, settings);
    }

    /** The standard deviation of each column of the data. */
    private double[] standardDeviations(Matrix<String, Construct2> data) {
        // One entry per column in column order, computed from the raw, unclamped data passed in.
        double[] deviations = new double[data.columns()];
        for (int j = 0; j < deviations.length; j++)
            deviations[j] = ScaleStatistics.standardDeviation(data.getColumn(j), context);
        return deviations;
    }
}
