package com.solrirel.cbsem.bootstrap;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.integrity11.SemAlgorithm;
import com.solrirel.cbsem.algorithm.CbsemBasicAlgorithm;
import com.solrirel.algorithm.impl.impl.impl.FimixResults;
import com.solrirel.algorithm.impl.impl.impl.algorithm.ModelResult;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.cbsembootstrapping.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.common.ProgressMonitors;
import com.solrirel.licensing9.Translation;
import com.solrirel.graph.path.impl.Path;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.MatrixOps;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.IntegrityChecker;

/**
 * Bootstrap task for the Cbsem model. It fits the original sample, runs sampleCount seeded
 * resamples, collects each resample's tables, drops failed samples, and turns what remains into
 * bootstrap tables compared against the original estimates.
 */
public class CbsemBootstrapTask extends
        AbstractAlgorithm<SemAlgorithm, CbsemBootstrappingResult> {

    /**
     * Holds the indices, from 0 to sampleCount - 1, of samples whose fit returned null. Its size
     * also tells the report whether any sample failed.
     */
    private Set<Integer> failedSamples = new HashSet<>();
    protected BootstrapResult<Construct3, Construct3> outerWeightSamples;
    protected BootstrapResult<Construct2, Construct3> loadingSamples;
    protected BootstrapResult<Construct2, Construct3> weightSamples;
    protected BootstrapResult<Construct3, Construct3> totalEffectSamples;
    protected BootstrapResult<Path<Construct3>, String> specificIndirectSamples;
    protected BootstrapResult<Construct3, Construct3> indirectEffectSamples;
    protected BootstrapResult<Construct3, Construct3> innerWeightSamples;
    protected BootstrapResult<Construct2, Construct3> crossLoadingSamples;
    protected BootstrapResult<Construct2, Construct3> crossWeightSamples;
    protected BootstrapResult<Construct3, Construct3> directEffectSamples;
    protected BootstrapResult<Path<Construct3>, String> moderatedSpecificIndirectSamples;
    protected BootstrapResult<Construct3, Construct3> totalIndirectSamples;
    protected BootstrapResult<Construct3, String> aveSamples;
    protected BootstrapResult<Construct3, String> rSquareSamples;
    protected BootstrapResult<Construct3, String> compositeReliabilitySamples;
    protected BootstrapResult<Construct3, String> cronbachsAlphaSamples;
    protected BootstrapResult<Construct3, Construct3> htmtSamples;
    protected BootstrapResult<Construct3, Construct3> lvCorrelationSamples;
    protected BootstrapResult<Construct3, Construct3> lvCovarianceSamples;
    protected BootstrapResult<Construct2, Construct2> measurementCorrelationSamples;
    protected BootstrapResult<Construct2, Construct2> measurementCovarianceSamples;
    protected BootstrapResult<Construct3, Construct3> structuralCorrelationSamples;
    protected BootstrapResult<Construct3, Construct3> structuralCovarianceSamples;
    /**
     * Source of both the table shapes used to size the sample tables and the point estimates that
     * every bootstrap table is built against.
     */
    protected FimixResults originalSample;
    private ModelFileSettings settings;
    private CbsemBootstrappingAlgorithmSettings algorithmSettings;
    /**
     * Decides whether the eleven quality and correlation tables are allocated, collected and
     * reported at all. In any other mode those fields stay null.
     */
    private BootstrappingMethod bootstrappingComplexity;
    private int sampleCount;

    public CbsemBootstrapTask() {
        super(AlgorithmType.CBSEM_BOOTSTRAPPING);
    }

    @Override
    protected CbsemBootstrappingResult estimate(SemAlgorithm algorithm, ModelFileSettings settings) {
        this.settings = settings;
        this.algorithmSettings = this.settings.getCbsemBootstrappingAlgorithmSettings();
        // The assert is checked only when assertions are enabled. Without them, a null value shows
        // up as a NullPointerException on the next line.
        assert algorithmSettings != null;
        bootstrappingComplexity = algorithmSettings.getBootstrappingComplexity();
        // This is written into the settings before calculateOriginalSample, which passes these
        // same settings to fitModel. If the line is moved after the fit, the original fit and the
        // later samples can run with different amounts.
        this.settings.getCbsemBasicAlgorithmSettings().setBootstrappingAmount(bootstrappingComplexity);
        // Each phase is guarded on its own. Once isStepEnabled reports false, later phases are
        // skipped and null is returned instead of a partial result.
        if (isStepEnabled()) {
            calculateOriginalSample(algorithm);
        }
        sampleCount = algorithmSettings.getSamples();
        // One seed per sample is drawn before any sample runs, and sample i always uses s[i]. Each
        // sample's seed therefore depends only on its index, whatever order runSamples executes
        // the tasks in. The array length must equal sampleCount, or the lambda below indexes past
        // its end.
        long[] s = algorithm.getRandomSource(algorithmSettings.getSeedType()).nextLongs(sampleCount);

        try {
            if (isStepEnabled()) {
                initSampleMatrices();
            }
            if (isStepEnabled()) {
                runSamples(Translation.BootstrappingAlgorithm_running_samples, sampleCount, false, (i) -> new SampleTask(algorithm, settings, s[i]),
                        this::collectSample);
            }
            if (isStepEnabled()) {
                retainValidSamples();
            }
            if (!isStepEnabled()) {
                return null;
            }
            return buildResult();
        } catch (OutOfMemoryError e) {
            throw ModelError.OUT_OF_MEMORY.createException();
        }
    }

    /**
     * Every sample table drops the same failed indices, so all tables keep one common set of
     * samples. For example, 1000 samples with 3 failures leave 997 in each table, and the warning
     * reports "3". This list must name the same fields as initSampleMatrices and collectSample. A
     * field left out here keeps the columns that were never filled.
     */
    private void retainValidSamples() {
        // With no failures nothing is rebuilt and no warning is logged.
        if (!this.failedSamples.isEmpty()) {
            outerWeightSamples = outerWeightSamples.removeSamples(failedSamples);
            innerWeightSamples = innerWeightSamples.removeSamples(failedSamples);
            specificIndirectSamples = specificIndirectSamples.removeSamples(failedSamples);
            moderatedSpecificIndirectSamples = moderatedSpecificIndirectSamples.removeSamples(failedSamples);
            totalEffectSamples = totalEffectSamples.removeSamples(failedSamples);
            directEffectSamples = directEffectSamples.removeSamples(failedSamples);
            indirectEffectSamples = indirectEffectSamples.removeSamples(failedSamples);
            totalIndirectSamples = totalIndirectSamples.removeSamples(failedSamples);
            loadingSamples = loadingSamples.removeSamples(failedSamples);
            crossLoadingSamples = crossLoadingSamples.removeSamples(failedSamples);
            weightSamples = weightSamples.removeSamples(failedSamples);
            crossWeightSamples = crossWeightSamples.removeSamples(failedSamples);
            // The fields handled only under complete bootstrapping are never allocated otherwise,
            // so this guard must match the ones in initSampleMatrices, collectSample and
            // buildResult.
            if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
                aveSamples = aveSamples.removeSamples(failedSamples);
                rSquareSamples = rSquareSamples.removeSamples(failedSamples);
                compositeReliabilitySamples = compositeReliabilitySamples.removeSamples(failedSamples);
                cronbachsAlphaSamples = cronbachsAlphaSamples.removeSamples(failedSamples);
                htmtSamples = htmtSamples.removeSamples(failedSamples);
                lvCorrelationSamples = lvCorrelationSamples.removeSamples(failedSamples);
                lvCovarianceSamples = lvCovarianceSamples.removeSamples(failedSamples);
                measurementCorrelationSamples = measurementCorrelationSamples.removeSamples(failedSamples);
                measurementCovarianceSamples = measurementCovarianceSamples.removeSamples(failedSamples);
                structuralCorrelationSamples = structuralCorrelationSamples.removeSamples(failedSamples);
                structuralCovarianceSamples = structuralCovarianceSamples.removeSamples(failedSamples);
            }
            logWarning(Translation.BootstrappingAlgorithm_x_samples_failed.withParameters("" + failedSamples.size()));
        }
    }

    /**
     * A null result marks sample i as failed. Only its index is recorded, and no table is written
     * for it. Index i is the same index used to pick the seed s[i].
     */
    private void collectSample(int i, FimixResults result) {
        if (result != null) {
            outerWeightSamples.set(result.getOuterWeights(), i);
            specificIndirectSamples.set(result.getSpecificIndirectEffects(), i);
            totalEffectSamples.set(result.getTotalEffects(), i);
            indirectEffectSamples.set(result.getIndirectEffects(), i);
            loadingSamples.set(result.getLoadings(), i);
            weightSamples.set(result.getWeights(), i);
            innerWeightSamples.set(result.getInnerWeights(), i);
            moderatedSpecificIndirectSamples.set(result.getModeratedSpecificIndirectEffects(), i);
            directEffectSamples.set(result.getDirectEffects(), i);
            totalIndirectSamples.set(result.getTotalIndirectEffects(), i);
            crossLoadingSamples.set(result.getCrossLoadings(), i);
            crossWeightSamples.set(result.getCrossWeights(), i);
            // Writing these tables outside complete bootstrapping would hit null fields, because
            // initSampleMatrices allocates them only in that mode.
            if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
                aveSamples.set(result.getAve(), i);
                rSquareSamples.set(result.getRSquare(), i);
                compositeReliabilitySamples.set(result.getCompositeReliability(), i);
                cronbachsAlphaSamples.set(result.getCronbachsAlpha(), i);
                htmtSamples.set(result.getHtmt(), i);
                lvCorrelationSamples.set(result.getLvCorrelation(), i);
                lvCovarianceSamples.set(result.getLvCovariance(), i);
                measurementCorrelationSamples.set(result.getMeasurementCorrelation(), i);
                measurementCovarianceSamples.set(result.getMeasurementCovariance(), i);
                structuralCorrelationSamples.set(result.getStructuralCorrelation(), i);
                structuralCovarianceSamples.set(result.getStructuralCovariance(), i);
            }
        } else {
            failedSamples.add(i);
        }
    }

    /**
     * Every sample table takes its shape and labels from the original fit. This method must
     * therefore run after calculateOriginalSample, and each bootstrap sample must produce tables
     * of the same shape. With the 12 tables that are always allocated plus the 11 added in
     * complete mode, 5000 samples means 23 tables of 5000 samples each.
     */
    private void initSampleMatrices() {
        outerWeightSamples = new BootstrapResult<>(originalSample.getOuterWeights(), sampleCount);
        totalEffectSamples = new BootstrapResult<>(originalSample.getTotalEffects(), sampleCount);
        specificIndirectSamples = new BootstrapResult<>(originalSample.getSpecificIndirectEffects(), sampleCount);
        indirectEffectSamples = new BootstrapResult<>(originalSample.getIndirectEffects(), sampleCount);
        loadingSamples = new BootstrapResult<>(originalSample.getLoadings(), sampleCount);
        weightSamples = new BootstrapResult<>(originalSample.getWeights(), sampleCount);
        innerWeightSamples = new BootstrapResult<>(originalSample.getInnerWeights(), sampleCount);
        directEffectSamples = new BootstrapResult<>(originalSample.getDirectEffects(), sampleCount);
        moderatedSpecificIndirectSamples = new BootstrapResult<>(originalSample.getModeratedSpecificIndirectEffects(), sampleCount);
        totalIndirectSamples = new BootstrapResult<>(originalSample.getTotalIndirectEffects(), sampleCount);
        crossLoadingSamples = new BootstrapResult<>(originalSample.getCrossLoadings(), sampleCount);
        crossWeightSamples = new BootstrapResult<>(originalSample.getCrossWeights(), sampleCount);
        // These statistics come as constructs plus labels, so they use the constructor that takes
        // both.
        if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
            aveSamples = new BootstrapResult<>(originalSample.getAve().getConstructs(), originalSample.getAve().getLabels(), sampleCount);
            rSquareSamples = new BootstrapResult<>(originalSample.getRSquare().getConstructs(), originalSample.getRSquare().getLabels(), sampleCount);
            compositeReliabilitySamples = new BootstrapResult<>(originalSample.getCompositeReliability().getConstructs(), originalSample.getCompositeReliability().getLabels(), sampleCount);
            cronbachsAlphaSamples = new BootstrapResult<>(originalSample.getCronbachsAlpha().getConstructs(), originalSample.getCronbachsAlpha().getLabels(), sampleCount);
            htmtSamples = new BootstrapResult<>(originalSample.getHtmt().getConstructs(), originalSample.getHtmt().getLabels(), sampleCount);
            lvCorrelationSamples = new BootstrapResult<>(originalSample.getLvCorrelation().getConstructs(), originalSample.getLvCorrelation().getLabels(), sampleCount);
            lvCovarianceSamples = new BootstrapResult<>(originalSample.getLvCovariance().getConstructs(), originalSample.getLvCovariance().getLabels(), sampleCount);
            measurementCorrelationSamples = new BootstrapResult<>(originalSample.getMeasurementCorrelation().getConstructs(), originalSample.getMeasurementCorrelation().getLabels(), sampleCount);
            measurementCovarianceSamples = new BootstrapResult<>(originalSample.getMeasurementCovariance().getConstructs(), originalSample.getMeasurementCovariance().getLabels(), sampleCount);
            structuralCorrelationSamples = new BootstrapResult<>(originalSample.getStructuralCorrelation().getConstructs(), originalSample.getStructuralCorrelation().getLabels(), sampleCount);
            structuralCovarianceSamples = new BootstrapResult<>(originalSample.getStructuralCovariance().getConstructs(), originalSample.getStructuralCovariance().getLabels(), sampleCount);
        }
    }

    private void calculateOriginalSample(SemAlgorithm algorithm) {
        UniqueIdHolder step = startProgress(1, Translation.BootstrappingAlgorithm_calculating_original_sample);
        // Progress for the original fit goes to a no-op monitor, so only this step's begin and end
        // are reported. The returned value must be a FimixResults, or the cast throws
        // ClassCastException.
        originalSample = (FimixResults) new CbsemBasicAlgorithm().fitModel(algorithm, settings, ProgressMonitors.noOp());
        finishProgress(step);
    }

    @Override
    protected AbstractReport<SemAlgorithm, CbsemBootstrappingResult> createReport(SemAlgorithm algorithm, CbsemBootstrappingResult bootstrapResults, ModelFileSettings settings) {
        // The report receives the original fit and a flag that is true as soon as at least one
        // sample failed.
        return new CbsemBootstrappingReport(getEnvironment(),
                progress,
                algorithm,
                bootstrapResults,
                settings,
                originalSample,
                bootstrappingComplexity,
                failedSamples.size() > 0);
    }

    /**
     * Three pair lists choose which cells of each table are reported. Effect tables use the
     * similar pairs of the chart, the weight tables use the chart's edge pairs, and loading and
     * weight tables use the weighted pairs of the weight table.
     */
    private CbsemBootstrappingResult buildResult() {

        ModelResult model = originalSample.getModelResult();
        List<Path<Construct3>> directEffects = ListOps.similarPairs(model.getChart());
        List<Path<Construct3>> innerWeights = ListOps.edgePairs(model.getChart());
        List<Path<Construct2>> loadings = ListOps.weightedPairs(model.getWeightTable());
        CbsemBootstrappingResult result = new CbsemBootstrappingResult();
        // A single table builder carries the interval method, test type and significance level, so
        // every step below uses the same settings.
        BootstrapTables tables = new BootstrapTables(
                algorithmSettings.getConfidenceIntervalMethod(),
                algorithmSettings.getTestType(),
                algorithmSettings.getSignificanceLevel()
        );
        runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights, () -> {
            result.addSampleResults(MatrixOps.gatherByPairs(outerWeightSamples, innerWeights));
            result.addOuterWeightRows(tables.bootstrapRowsByLabel(outerWeightSamples, originalSample.getOuterWeights(), innerWeights));
            result.addOuterWeightTexts(tables.bootstrapCellsByLabel(outerWeightSamples, originalSample.getOuterWeights(), innerWeights));
            result.addOuterWeightTable(tables.bootstrapCellsWithLabels(outerWeightSamples, originalSample.getOuterWeights(), innerWeights));
            result.addEstimates(MatrixOps.gatherByPairs(innerWeightSamples, innerWeights));
            result.addInnerWeightRows(tables.bootstrapRowsByLabel(innerWeightSamples, originalSample.getInnerWeights(), innerWeights));
            result.addInnerWeightTexts(tables.bootstrapCellsByLabel(innerWeightSamples, originalSample.getInnerWeights(), innerWeights));
            result.addInnerWeightTable(tables.bootstrapCellsWithLabels(innerWeightSamples, originalSample.getInnerWeights(), innerWeights));
        });
        runStep(Translation.BootstrappingAlgorithm_calculating_indirect_effects, () -> {
            result.addIndirectEffectSummary(MatrixOps.gatherByPairs(indirectEffectSamples, directEffects));
            result.addIndirectEffectRows(tables.bootstrapRowsByLabel(indirectEffectSamples, originalSample.getIndirectEffects(), directEffects));
            result.addIndirectEffectTexts(tables.bootstrapCellsByLabel(indirectEffectSamples, originalSample.getIndirectEffects(), directEffects));
            result.addIndirectEffectTable(tables.bootstrapCellsWithLabels(indirectEffectSamples, originalSample.getIndirectEffects(), directEffects));
            result.addTotalIndirectSummary(MatrixOps.gatherByPairs(totalIndirectSamples, directEffects));
            result.addTotalIndirectRows(tables.bootstrapRowsByLabel(totalIndirectSamples, originalSample.getTotalIndirectEffects(), directEffects));
            result.addTotalIndirectTexts(tables.bootstrapCellsByLabel(totalIndirectSamples, originalSample.getTotalIndirectEffects(), directEffects));
            result.addTotalIndirectTable(tables.bootstrapCellsWithLabels(totalIndirectSamples, originalSample.getTotalIndirectEffects(), directEffects));
        });
        runStep(Translation.BootstrappingAlgorithm_calculating_specific_indirect_effects, () -> {
            result.addSpecificIndirectSummary(MatrixOps.gatherByPaths(specificIndirectSamples));
            result.addSpecificIndirectRows(tables.bootstrapRows(specificIndirectSamples, originalSample.getSpecificIndirectEffects()));
            result.addSpecificIndirectTexts(tables.bootstrapCells(specificIndirectSamples, originalSample.getSpecificIndirectEffects()));
            result.addSpecificIndirectTable(tables.bootstrapWithFilter(specificIndirectSamples, originalSample.getSpecificIndirectEffects()));
            result.addModeratedSummary(MatrixOps.gatherByPaths(moderatedSpecificIndirectSamples));
            result.addModeratedRows(tables.bootstrapRows(moderatedSpecificIndirectSamples, originalSample.getModeratedSpecificIndirectEffects()));
            result.addModeratedTexts(tables.bootstrapCells(moderatedSpecificIndirectSamples, originalSample.getModeratedSpecificIndirectEffects()));
            result.addModeratedTable(tables.bootstrapWithFilter(moderatedSpecificIndirectSamples, originalSample.getModeratedSpecificIndirectEffects()));
        });
        runStep(Translation.BootstrappingAlgorithm_calculating_total_effect, () -> {
            result.addTotalEffectSummary(MatrixOps.gatherByPairs(totalEffectSamples, directEffects));
            result.addTotalEffectRows(tables.bootstrapRowsByLabel(totalEffectSamples, originalSample.getTotalEffects(), directEffects));
            result.addTotalEffectTexts(tables.bootstrapCellsByLabel(totalEffectSamples, originalSample.getTotalEffects(), directEffects));
            result.addTotalEffectTable(tables.bootstrapCellsWithLabels(totalEffectSamples, originalSample.getTotalEffects(), directEffects));
            result.addDirectSummary(MatrixOps.gatherByPairs(directEffectSamples, directEffects));
            result.addDirectRows(tables.bootstrapRowsByLabel(directEffectSamples, originalSample.getDirectEffects(), directEffects));
            result.addDirectTexts(tables.bootstrapCellsByLabel(directEffectSamples, originalSample.getDirectEffects(), directEffects));
            result.addDirectTable(tables.bootstrapCellsWithLabels(directEffectSamples, originalSample.getDirectEffects(), directEffects));
        });
        runStep(Translation.CbsemBootstrapping_calculating_factor_loadings, () -> {
            result.addQualityMetrics(MatrixOps.gatherByPairs(loadingSamples, loadings));
            result.addLoadingRows(tables.bootstrapRowsByLabel(loadingSamples, originalSample.getLoadings(), loadings));
            result.addLoadingTexts(tables.bootstrapCellsByLabel(loadingSamples, originalSample.getLoadings(), loadings));
            result.addLoadingTable(tables.bootstrapCellsWithLabels(loadingSamples, originalSample.getLoadings(), loadings));
            result.addHistograms(MatrixOps.gatherByPairs(crossLoadingSamples, loadings));
            result.addCrossLoadingRows(tables.bootstrapRowsByLabel(crossLoadingSamples, originalSample.getCrossLoadings(), loadings));
            result.addCrossLoadingTexts(tables.bootstrapCellsByLabel(crossLoadingSamples, originalSample.getCrossLoadings(), loadings));
            result.addCrossLoadingTable(tables.bootstrapCellsWithLabels(crossLoadingSamples, originalSample.getCrossLoadings(), loadings));
        });
        runStep(Translation.CbsemBootstrapping_calculating_weights, () -> {
            result.addWeightSummary(MatrixOps.gatherByPairs(weightSamples, loadings));
            result.addWeightRows(tables.bootstrapRowsByLabel(weightSamples, originalSample.getWeights(), loadings));
            result.addWeightTexts(tables.bootstrapCellsByLabel(weightSamples, originalSample.getWeights(), loadings));
            result.addWeightTable(tables.bootstrapCellsWithLabels(weightSamples, originalSample.getWeights(), loadings));

            result.addCrossWeightSummary(MatrixOps.gatherByPairs(crossWeightSamples, loadings));
            result.addCrossWeightRows(tables.bootstrapRowsByLabel(crossWeightSamples, originalSample.getCrossWeights(), loadings));
            result.addCrossWeightTexts(tables.bootstrapCellsByLabel(crossWeightSamples, originalSample.getCrossWeights(), loadings));
            result.addCrossWeightTable(tables.bootstrapCellsWithLabels(crossWeightSamples, originalSample.getCrossWeights(), loadings));
        });
        // This guard must match the one used when allocating, because these sample fields are null
        // outside complete bootstrapping.
        if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
            runStep(Translation.BootstrappingAlgorithm_calculating_ave, () -> {
                result.addAveSummary(MatrixOps.wrapOps(aveSamples));
                result.addAveRows(tables.bootstrapWithFilter(aveSamples, originalSample.getAve()));
                result.addAveTexts(tables.bootstrapRows(aveSamples, originalSample.getAve()));
                result.addAveTable(tables.bootstrapCells(aveSamples, originalSample.getAve()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_composite_reliability, () -> {
                result.addCompositeReliabilitySummary(MatrixOps.wrapOps(compositeReliabilitySamples));
                result.addCompositeReliabilityRows(tables.bootstrapWithFilter(compositeReliabilitySamples, originalSample.getCompositeReliability()));
                result.addCompositeReliabilityTexts(tables.bootstrapRows(compositeReliabilitySamples, originalSample.getCompositeReliability()));
                result.addCompositeReliabilityTable(tables.bootstrapCells(compositeReliabilitySamples, originalSample.getCompositeReliability()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_cronbachs_alpha, () -> {
                result.addCronbachSummary(MatrixOps.wrapOps(cronbachsAlphaSamples));
                result.addCronbachRows(tables.bootstrapWithFilter(cronbachsAlphaSamples, originalSample.getCronbachsAlpha()));
                result.addCronbachTexts(tables.bootstrapRows(cronbachsAlphaSamples, originalSample.getCronbachsAlpha()));
                result.addCronbachTable(tables.bootstrapCells(cronbachsAlphaSamples, originalSample.getCronbachsAlpha()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_r_square, () -> {
                result.addRSquareSummary(MatrixOps.wrapOps(rSquareSamples));
                result.addRSquareRows(tables.bootstrapWithFilter(rSquareSamples, originalSample.getRSquare()));
                result.addRSquareTexts(tables.bootstrapRows(rSquareSamples, originalSample.getRSquare()));
                result.addRSquareTable(tables.bootstrapCells(rSquareSamples, originalSample.getRSquare()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
                // HTMT keeps a construct only if it has no row items and at least one column item
                // in the weight table, or exactly one row item and no column items. Any other
                // construct is removed while more than one row remains. Once only one row is left,
                // somethingWrong is set instead and placeholders are reported.
                AdjacencyMatrix chart = model.getChart().toAdjacencyMatrix();
                boolean somethingWrong = false;
                // Drop constructs that do not have the indicator layout the HTMT criterion needs
                for (int i = 0; i < chart.columns(); i++) {
                    int inS = model.getWeightTable().rowItems(i).length;
                    int outS = model.getWeightTable().colItems(i).length;
                    if ((inS == 0 && outS >= 1) || (inS == 1 && outS == 0)) {
                    } else {
                        if (chart.rows() > 1) {
                            chart = chart.withoutNode(i);
                        } else {
                            somethingWrong = true;
                        }
                    }
                }
                // Every cell is marked, with the diagonal going to setUpper, so edgePairs sees
                // each pair of the remaining constructs and not only the modelled paths.
                if (!somethingWrong) {
                    for (int i = 0; i < chart.rows(); i++) {
                        for (int j = 0; j < chart.rows(); j++) {
                            if (i > j) {
                                chart.setLower(i, j);
                            } else {
                                chart.setUpper(i, j);
                            }
                        }
                    }
                }
                List<Path<Construct3>> htmtPairs = ListOps.edgePairs(chart);
                // An empty pair list or a failed layout still adds four 1×1 matrices, so the
                // result always carries an HTMT entry for the report.
                if (htmtPairs.size() > 0 && !somethingWrong) {
                    result.addHtmtSummary(MatrixOps.gatherByPairs(htmtSamples, htmtPairs));
                    result.addHtmtRows(tables.bootstrapRowsByLabel(htmtSamples, originalSample.getHtmt(), htmtPairs));
                    result.addHtmtTexts(tables.bootstrapCellsByLabel(htmtSamples, originalSample.getHtmt(), htmtPairs));
                    result.addHtmtTable(tables.bootstrapCellsWithLabels(htmtSamples, originalSample.getHtmt(), htmtPairs));
                } else {
                    result.addHtmtSummary(new Matrix<>(1, 1));
                    result.addHtmtRows(new Matrix<>(1, 1));
                    result.addHtmtTexts(new Matrix<>(1, 1));
                    result.addHtmtTable(new Matrix<>(1, 1));
                }
            });
            // Every cell is marked, so the correlations are reported for all construct pairs and
            // not just for connected ones.
            runStep(Translation.BootstrappingAlgorithm_calculating_lv_correlation, () -> {
                AdjacencyMatrix outerWeights = model.getChart().toAdjacencyMatrix();
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.setLower(i, j);
                        } else {
                            outerWeights.setUpper(i, j);
                        }
                    }
                }
                List<Path<Construct3>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.addLvCorrelationSummary(MatrixOps.gatherByPairs(lvCorrelationSamples, correlationPairs));
                result.addLvCorrelationRows(tables.bootstrapRowsByLabel(lvCorrelationSamples, originalSample.getLvCorrelation(), correlationPairs));
                result.addLvCorrelationTexts(tables.bootstrapCellsByLabel(lvCorrelationSamples, originalSample.getLvCorrelation(), correlationPairs));
                result.addLvCorrelationTable(tables.bootstrapCellsWithLabels(lvCorrelationSamples, originalSample.getLvCorrelation(), correlationPairs));

            });
            // Covariances are filled the same way as correlations, so both report the same
            // construct pairs.
            runStep(Translation.BootstrappingAlgorithm_calculating_lv_covariance, () -> {
                AdjacencyMatrix outerWeights = model.getChart().toAdjacencyMatrix();
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.setLower(i, j);
                        } else {
                            outerWeights.setUpper(i, j);
                        }
                    }
                }
                List<Path<Construct3>> covariancePairs = ListOps.edgePairs(outerWeights);
                result.addLvCovarianceSummary(MatrixOps.gatherByPairs(lvCovarianceSamples, covariancePairs));
                result.addLvCovarianceRows(tables.bootstrapRowsByLabel(lvCovarianceSamples, originalSample.getLvCovariance(), covariancePairs));
                result.addLvCovarianceTexts(tables.bootstrapCellsByLabel(lvCovarianceSamples, originalSample.getLvCovariance(), covariancePairs));
                result.addLvCovarianceTable(tables.bootstrapCellsWithLabels(lvCovarianceSamples, originalSample.getLvCovariance(), covariancePairs));
            });
            // Measurement correlations start from the model context instead of the chart, so the
            // pairs are indicator pairs.
            runStep(Translation.CbsemBootstrapping_calculating_measurment_model_correlations, () -> {
                AdjacencyMatrix outerWeights = model.context().toAdjacencyMatrix();
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.setLower(i, j);
                        } else {
                            outerWeights.setUpper(i, j);
                        }
                    }
                }
                List<Path<Construct2>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.addMeasurementCorrelationSummary(MatrixOps.gatherByPairs(measurementCorrelationSamples, correlationPairs));
                result.addMeasurementCorrelationRows(tables.bootstrapRowsByLabel(measurementCorrelationSamples, originalSample.getMeasurementCorrelation(), correlationPairs));
                result.addMeasurementCorrelationTexts(tables.bootstrapCellsByLabel(measurementCorrelationSamples, originalSample.getMeasurementCorrelation(), correlationPairs));
                result.addMeasurementCorrelationTable(tables.bootstrapCellsWithLabels(measurementCorrelationSamples, originalSample.getMeasurementCorrelation(), correlationPairs));
            });
            // Uses the same full indicator pairing as the measurement correlations.
            runStep(Translation.CbsemBootstrapping_calculating_measurment_model_covariances, () -> {
                AdjacencyMatrix outerWeights = model.context().toAdjacencyMatrix();
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.setLower(i, j);
                        } else {
                            outerWeights.setUpper(i, j);
                        }
                    }
                }
                List<Path<Construct2>> covariancePairs = ListOps.edgePairs(outerWeights);
                result.addMeasurementCovarianceSummary(MatrixOps.gatherByPairs(measurementCovarianceSamples, covariancePairs));
                result.addMeasurementCovarianceRows(tables.bootstrapRowsByLabel(measurementCovarianceSamples, originalSample.getMeasurementCovariance(), covariancePairs));
                result.addMeasurementCovarianceTexts(tables.bootstrapCellsByLabel(measurementCovarianceSamples, originalSample.getMeasurementCovariance(), covariancePairs));
                result.addMeasurementCovarianceTable(tables.bootstrapCellsWithLabels(measurementCovarianceSamples, originalSample.getMeasurementCovariance(), covariancePairs));
            });
            runStep(Translation.CbsemBootstrapping_calculating_structural_model_correlations, () -> {
                // Constructs whose label is null are applied to the matrix through withPath before
                // the cells are marked. The loop keeps the matrix that withPath returns, so each
                // call builds on the previous one.
                List<Construct3> nonLvs = model.getStructuralChart().getConstructs().stream().filter(c -> c.getLabel() == null).collect(Collectors.toList());
                AdjacencyMatrix outerWeights = model.getStructuralChart().toAdjacencyMatrix();
                for (Construct3 nonLv : nonLvs) {
                    outerWeights = outerWeights.withPath(nonLv);
                }
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.setLower(i, j);
                        } else {
                            outerWeights.setUpper(i, j);
                        }
                    }
                }
                List<Path<Construct3>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.addStructuralCorrelationSummary(MatrixOps.gatherByPairs(structuralCorrelationSamples, correlationPairs));
                result.addStructuralCorrelationRows(tables.bootstrapRowsByLabel(structuralCorrelationSamples, originalSample.getStructuralCorrelation(), correlationPairs));
                result.addStructuralCorrelationTexts(tables.bootstrapCellsByLabel(structuralCorrelationSamples, originalSample.getStructuralCorrelation(), correlationPairs));
                result.addStructuralCorrelationTable(tables.bootstrapCellsWithLabels(structuralCorrelationSamples, originalSample.getStructuralCorrelation(), correlationPairs));
            });
            runStep(Translation.CbsemBootstrapping_calculating_structural_model_covariances, () -> {
                // Uses the same construct set and full pairing as the structural correlations, so
                // the two tables line up pair for pair.
                List<Construct3> nonLvs = model.getStructuralChart().getConstructs().stream().filter(c -> c.getLabel() == null).collect(Collectors.toList());
                AdjacencyMatrix outerWeights = model.getStructuralChart().toAdjacencyMatrix();
                for (Construct3 nonLv : nonLvs) {
                    outerWeights = outerWeights.withPath(nonLv);
                }
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.setLower(i, j);
                        } else {
                            outerWeights.setUpper(i, j);
                        }
                    }
                }
                List<Path<Construct3>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.addStructuralCovarianceSummary(MatrixOps.gatherByPairs(structuralCovarianceSamples, correlationPairs));
                result.addStructuralCovarianceRows(tables.bootstrapRowsByLabel(structuralCovarianceSamples, originalSample.getStructuralCovariance(), correlationPairs));
                result.addStructuralCovarianceTexts(tables.bootstrapCellsByLabel(structuralCovarianceSamples, originalSample.getStructuralCovariance(), correlationPairs));
                result.addStructuralCovarianceTable(tables.bootstrapCellsWithLabels(structuralCovarianceSamples, originalSample.getStructuralCovariance(), correlationPairs));
            });
        }
        return result;
    }

    @Override
    protected void releaseResources() {
        BlocklistScanner.start();
        NtpClockChecker.startCheck();
        IntegrityChecker.getInstance().runChecks();
    }

}
