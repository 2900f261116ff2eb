/*
 * Runs a covariance-based SEM bootstrap: it fits the model once on the full data, then refits it
 * sampleCount times, each run seeded separately, and turns the spread of every estimate into
 * bootstrap tables. estimate fixes the order. The full-data fit comes first, then one
 * BootstrapResult store per statistic is allocated from that fit. runSamples then hands each run's
 * FimixResults to collectSample at the run's index, failed indices are dropped, and buildResult
 * builds the tables. The chosen bootstrapping method decides whether the quality-criterion stores
 * exist at all, and every method checks it the same way, because those fields stay null otherwise.
 */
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
import com.solrirel.cbsem.algorithm.FimixResults;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.cbsembootstrapping.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.licensing9.Translation;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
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
import com.solrirel.api.client.ClockSkewChecker;

/**
 * Each estimate call overwrites the instance fields, so the report built by createReport reads
 * whatever originalSample, bootstrappingComplexity and failedSamples the last estimate left
 * behind.
 */
public class CbsemBootstrapTask extends
        AbstractAlgorithm<SemAlgorithm, CbsemBootstrappingResult> {

    /**
     * Run indices whose result arrived as null; collectSample fills it, retainValidSamples removes
     * those slots from every store, and createReport flags the report when it is not empty.
     */
    private Set<Integer> failedSamples = new HashSet<>();
    /**
     * Sample stores with one slot per run index; these first twelve are created in every mode.
     * This one holds the unstandardized path coefficients, and the standardized ones go to
     * innerWeightSamples; collectSample shows the exact getter for every store.
     */
    protected BootstrapResult<Construct3, Construct3> outerWeightSamples;
    /**
     * Holds the unstandardized loadings of each run.
     */
    protected BootstrapResult<Construct2, Construct3> loadingSamples;
    /**
     * Holds the unstandardized indicator weights of each run.
     */
    protected BootstrapResult<Construct2, Construct3> weightSamples;
    /**
     * Holds the unstandardized total effects; the standardized ones go to directEffectSamples.
     */
    protected BootstrapResult<Construct3, Construct3> totalEffectSamples;
    /**
     * Keyed by structural path rather than by construct pair; holds the unstandardized specific
     * indirect effects.
     */
    protected BootstrapResult<Path2<Construct3>, String> specificIndirectSamples;
    /**
     * Holds the unstandardized indirect effects; the standardized ones go to totalIndirectSamples.
     */
    protected BootstrapResult<Construct3, Construct3> indirectEffectSamples;
    /**
     * Holds the standardized path coefficients, the counterpart of outerWeightSamples.
     */
    protected BootstrapResult<Construct3, Construct3> innerWeightSamples;
    /**
     * Holds the standardized loadings, the counterpart of loadingSamples.
     */
    protected BootstrapResult<Construct2, Construct3> crossLoadingSamples;
    /**
     * Holds the standardized indicator weights, the counterpart of weightSamples.
     */
    protected BootstrapResult<Construct2, Construct3> crossWeightSamples;
    /**
     * Holds the standardized total effects, the counterpart of totalEffectSamples.
     */
    protected BootstrapResult<Construct3, Construct3> directEffectSamples;
    /**
     * Holds the standardized specific indirect effects, keyed by path like
     * specificIndirectSamples.
     */
    protected BootstrapResult<Path2<Construct3>, String> moderatedSpecificIndirectSamples;
    /**
     * Holds the standardized indirect effects, the counterpart of indirectEffectSamples.
     */
    protected BootstrapResult<Construct3, Construct3> totalIndirectSamples;
    /**
     * This store and the ten after it are created only under COMPLETE_BOOTSTRAPPING and stay null
     * in any other mode, so every read or write of them sits behind that same check.
     */
    protected BootstrapResult<Construct3, String> aveSamples;
    protected BootstrapResult<Construct3, String> rSquareSamples;
    protected BootstrapResult<Construct3, String> compositeReliabilitySamples;
    protected BootstrapResult<Construct3, String> cronbachsAlphaSamples;
    /**
     * Filled from the discriminant matrix of each run.
     */
    protected BootstrapResult<Construct3, Construct3> htmtSamples;
    protected BootstrapResult<Construct3, Construct3> lvCorrelationSamples;
    protected BootstrapResult<Construct3, Construct3> lvCovarianceSamples;
    /**
     * Filled from each run's correlation matrix over the indicators.
     */
    protected BootstrapResult<Construct2, Construct2> measurementCorrelationSamples;
    /**
     * Filled from each run's error terms, tabulated as measurement error covariances.
     */
    protected BootstrapResult<Construct2, Construct2> measurementCovarianceSamples;
    /**
     * Filled from each run's error correlations, tabulated with constructs lacking an error term
     * left out.
     */
    protected BootstrapResult<Construct3, Construct3> structuralCorrelationSamples;
    /**
     * Filled from each run's error covariances, pruned the same way as the structural
     * correlations.
     */
    protected BootstrapResult<Construct3, Construct3> structuralCovarianceSamples;
    /**
     * Full-data fit; it supplies the keys that size every store, the model whose graphs pick the
     * reported cells, and the reference estimate that every table is built against.
     */
    protected FimixResults originalSample;
    private ModelFileSettings settings;
    private CbsemBootstrappingAlgorithmSettings algorithmSettings;
    /**
     * Copied from the algorithm settings in estimate; decides whether the eleven quality-criterion
     * stores are built, filled, trimmed and tabulated.
     */
    private BootstrappingMethod bootstrappingComplexity;
    /**
     * Number of runs requested; it sizes every store and the seed array, while stores can hold
     * fewer samples once failed runs are removed.
     */
    private int sampleCount;

    /**
     * Registers the task under the CBSEM bootstrapping algorithm type, the same type the report is
     * created with.
     */
    public CbsemBootstrapTask() {
        super(AlgorithmType.CBSEM_BOOTSTRAPPING);
    }

    /**
     * Returns null whenever shouldContinue turns false at any checkpoint, so a cancelled run
     * yields no partial result; the later checkpoints also keep steps from running on stores that
     * were never set.
     */
    @Override
    protected CbsemBootstrappingResult estimate(SemAlgorithm algorithm, ModelFileSettings settings) {
        // Kept in a field because calculateOriginalSample reads the settings from there rather
        // than taking them as an argument.
        this.settings = settings;
        this.algorithmSettings = this.settings.getCbsemBootstrappingAlgorithmSettings();
        // The assert fires only with assertions enabled; otherwise a missing settings block fails
        // on the next line with a NullPointerException.
        assert algorithmSettings != null;
        bootstrappingComplexity = algorithmSettings.getBootstrappingComplexity();
        // Writes the chosen method into the basic fit settings before the full-data fit, which
        // receives this same settings object.
        this.settings.getCbsemBasicAlgorithmSettings().setBootstrappingAmount(bootstrappingComplexity);
        if (shouldContinue()) {
            calculateOriginalSample(algorithm);
        }
        // Read after the full-data fit but before any store is allocated, since initSampleMatrices
        // sizes every store with it.
        sampleCount = algorithmSettings.getSamples();
        // One seed per run, drawn up front from the configured seed source, so run i always uses
        // s[i] no matter in which order the runs finish; for 500 samples this is an array of 500
        // longs.
        long[] s = algorithm.getRandomSource(algorithmSettings.getSeedType()).nextLongs(sampleCount);

        // The full-data fit sits outside this try, so an OutOfMemoryError there is not converted
        // into the model error below.
        try {
            if (shouldContinue()) {
                // Depends on originalSample, so it must follow calculateOriginalSample and precede
                // runSamples, whose results are written into these stores.
                initSampleMatrices();
            }
            if (shouldContinue()) {
                // Run index i gets a SampleTask built with seed s[i]; its FimixResults, or null
                // when the run failed, reach collectSample together with the same index.
                runSamples(Translation.BootstrappingAlgorithm_running_samples, sampleCount, false, (i) -> new SampleTask(algorithm, settings, s[i]),
                        this::collectSample);
            }
            if (shouldContinue()) {
                // Runs before buildResult so the tables see only runs that produced a result.
                retainValidSamples();
            }
            if (!shouldContinue()) {
                return null;
            }
            return buildResult();
        } catch (OutOfMemoryError e) {
            throw ModelError.OUT_OF_MEMORY.createException();
        }
    }

    /**
     * removeSamples returns a new store, so every field is assigned the returned object; the
     * indices removed are the run indices that collectSample recorded. With 500 runs of which runs
     * 7 and 42 failed, slots 7 and 42 are dropped from every store and the status carries the
     * count 2.
     */
    private void retainValidSamples() {
        // With no failures the stores are kept as they are and no status message is set.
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
            // Same guard as allocation, since these stores are null in any other mode.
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
            // The count is passed as a string parameter to the translated status message.
            setStatus(Translation.BootstrappingAlgorithm_x_samples_failed.withParameters("" + failedSamples.size()));
        }
    }

    /**
     * Stores one run at slot i of each store; the getter used for each store here must match the
     * one that sized it in initSampleMatrices and the original matrix it is compared with in
     * buildResult. A null result leaves slot i unset in every store and records i for removal.
     */
    private void collectSample(int i, FimixResults result) {
        if (result != null) {
            outerWeightSamples.setSample(result.getPathCoefficients(), i);
            specificIndirectSamples.setSample(result.getSpecificIndirectEffects(), i);
            totalEffectSamples.setSample(result.getTotalEffects(), i);
            indirectEffectSamples.setSample(result.getIndirectEffects(), i);
            loadingSamples.setSample(result.getLoadings(), i);
            weightSamples.setSample(result.getWeights(), i);
            // From here on the standardized estimates go into the stores whose names differ from
            // their content; keep this pairing in step with initSampleMatrices and buildResult.
            innerWeightSamples.setSample(result.getStandardizedPathCoefficients(), i);
            moderatedSpecificIndirectSamples.setSample(result.getStandardizedSpecificIndirectEffects(), i);
            directEffectSamples.setSample(result.getStandardizedTotalEffects(), i);
            totalIndirectSamples.setSample(result.getStandardizedIndirectEffects(), i);
            crossLoadingSamples.setSample(result.getStandardizedLoadings(), i);
            crossWeightSamples.setSample(result.getStandardizedWeights(), i);
            // Only filled when the stores exist, matching the guard in initSampleMatrices.
            if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
                aveSamples.setSample(result.getAverageVarianceExtracted(), i);
                rSquareSamples.setSample(result.getRSquare(), i);
                compositeReliabilitySamples.setSample(result.getCompositeReliability(), i);
                cronbachsAlphaSamples.setSample(result.getCronbachAlpha(), i);
                htmtSamples.setSample(result.getDiscriminantMatrix(), i);
                lvCorrelationSamples.setSample(result.getLatentCorrelations(), i);
                lvCovarianceSamples.setSample(result.getLatentCovariances(), i);
                measurementCorrelationSamples.setSample(result.getCorrelationMatrix(), i);
                measurementCovarianceSamples.setSample(result.getErrorTerms(), i);
                structuralCorrelationSamples.setSample(result.getErrorCorrelations(), i);
                structuralCovarianceSamples.setSample(result.getErrorCovariances(), i);
            }
        } else {
            // Recording the index is the only trace of the failure; retainValidSamples later
            // removes the unset slots.
            failedSamples.add(i);
        }
    }

    /**
     * Allocates every store with sampleCount slots. The first twelve are given the original
     * estimate matrix, the complete-only ones just its row and column keys; either way the keys
     * come from the full-data fit, so each run's matrix is expected to use the same keys.
     */
    private void initSampleMatrices() {
        outerWeightSamples = new BootstrapResult<>(originalSample.getPathCoefficients(), sampleCount);
        totalEffectSamples = new BootstrapResult<>(originalSample.getTotalEffects(), sampleCount);
        specificIndirectSamples = new BootstrapResult<>(originalSample.getSpecificIndirectEffects(), sampleCount);
        indirectEffectSamples = new BootstrapResult<>(originalSample.getIndirectEffects(), sampleCount);
        loadingSamples = new BootstrapResult<>(originalSample.getLoadings(), sampleCount);
        weightSamples = new BootstrapResult<>(originalSample.getWeights(), sampleCount);
        innerWeightSamples = new BootstrapResult<>(originalSample.getStandardizedPathCoefficients(), sampleCount);
        directEffectSamples = new BootstrapResult<>(originalSample.getStandardizedTotalEffects(), sampleCount);
        moderatedSpecificIndirectSamples = new BootstrapResult<>(originalSample.getStandardizedSpecificIndirectEffects(), sampleCount);
        totalIndirectSamples = new BootstrapResult<>(originalSample.getStandardizedIndirectEffects(), sampleCount);
        crossLoadingSamples = new BootstrapResult<>(originalSample.getStandardizedLoadings(), sampleCount);
        crossWeightSamples = new BootstrapResult<>(originalSample.getStandardizedWeights(), sampleCount);
        // The eleven quality-criterion stores are built only in complete mode and keep their null
        // value otherwise.
        if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
            aveSamples = new BootstrapResult<>(originalSample.getAverageVarianceExtracted().getRowKeys(), originalSample.getAverageVarianceExtracted().getColumnKeys(), sampleCount);
            rSquareSamples = new BootstrapResult<>(originalSample.getRSquare().getRowKeys(), originalSample.getRSquare().getColumnKeys(), sampleCount);
            compositeReliabilitySamples = new BootstrapResult<>(originalSample.getCompositeReliability().getRowKeys(), originalSample.getCompositeReliability().getColumnKeys(), sampleCount);
            cronbachsAlphaSamples = new BootstrapResult<>(originalSample.getCronbachAlpha().getRowKeys(), originalSample.getCronbachAlpha().getColumnKeys(), sampleCount);
            htmtSamples = new BootstrapResult<>(originalSample.getDiscriminantMatrix().getRowKeys(), originalSample.getDiscriminantMatrix().getColumnKeys(), sampleCount);
            lvCorrelationSamples = new BootstrapResult<>(originalSample.getLatentCorrelations().getRowKeys(), originalSample.getLatentCorrelations().getColumnKeys(), sampleCount);
            lvCovarianceSamples = new BootstrapResult<>(originalSample.getLatentCovariances().getRowKeys(), originalSample.getLatentCovariances().getColumnKeys(), sampleCount);
            measurementCorrelationSamples = new BootstrapResult<>(originalSample.getCorrelationMatrix().getRowKeys(), originalSample.getCorrelationMatrix().getColumnKeys(), sampleCount);
            measurementCovarianceSamples = new BootstrapResult<>(originalSample.getErrorTerms().getRowKeys(), originalSample.getErrorTerms().getColumnKeys(), sampleCount);
            structuralCorrelationSamples = new BootstrapResult<>(originalSample.getErrorCorrelations().getRowKeys(), originalSample.getErrorCorrelations().getColumnKeys(), sampleCount);
            structuralCovarianceSamples = new BootstrapResult<>(originalSample.getErrorCovariances().getRowKeys(), originalSample.getErrorCovariances().getColumnKeys(), sampleCount);
        }
    }

    private void calculateOriginalSample(SemAlgorithm algorithm) {
        // A single progress unit covering the full-data fit, closed by finishProgress once the fit
        // returns.
        UniqueIdHolder step = startProgress(1, Translation.BootstrappingAlgorithm_calculating_original_sample);
        // A fresh basic fit on the full data; its FimixResults becomes the reference for every
        // store and table.
        originalSample = new CbsemBasicAlgorithm().fitModel(algorithm, settings);
        finishProgress(step);
    }

    /**
     * The last argument tells the report whether any run was dropped, taken from failedSamples
     * after retainValidSamples.
     */
    @Override
    protected AbstractReport<SemAlgorithm, CbsemBootstrappingResult> createReport(SemAlgorithm algorithm, CbsemBootstrappingResult bootstrapResults, ModelFileSettings settings) {
        return new CbsemBootstrappingReport(AlgorithmType.CBSEM_BOOTSTRAPPING,
                context,
                algorithm,
                bootstrapResults,
                settings,
                originalSample,
                bootstrappingComplexity,
                failedSamples.size() > 0);
    }

    /**
     * Builds the result in one progress step per statistic. Each step mostly sets four values: the
     * per-run samples gathered for the chosen cells, then three tables from BootstrapTables, each
     * built from the same samples, the original estimate and the same cell list.
     */
    private CbsemBootstrappingResult buildResult() {

        // The model of the full-data fit decides which cells are reported, so a cell absent from
        // its graphs never appears in the result.
        CalculationInput model = originalSample.getBookingModel();
        // Direct, indirect and total effects are all reported over this similarPairs list of the
        // structural graph, while path coefficients use its edgePairs list below.
        List<Link<Construct3, Construct3>> directEffects = ListOps.similarPairs(model.getLvToLvModel());
        List<Link<Construct3, Construct3>> innerWeights = ListOps.edgePairs(model.getLvToLvModel());
        // Loadings and indicator weights share this weightedPairs list from the
        // indicator-to-construct graph.
        List<Link<Construct2, Construct3>> loadings = ListOps.weightedPairs(model.getMvToLvModel());
        CbsemBootstrappingResult result = new CbsemBootstrappingResult();
        // All tables share the configured interval method, test type and significance level, so
        // changing a setting affects every statistic alike.
        BootstrapTables tables = new BootstrapTables(
                algorithmSettings.getConfidenceIntervalMethod(),
                algorithmSettings.getTestType(),
                algorithmSettings.getSignificanceLevel()
        );
        runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights, () -> {
            // Unstandardized coefficients come from outerWeightSamples and are compared with the
            // original unstandardized matrix; the standardized half below uses innerWeightSamples.
            result.pathCoefficients(MatrixOps.gatherByPairs(outerWeightSamples, innerWeights));
            result.pathCoefficientsUnst(tables.bootstrapCellsByLabel(outerWeightSamples, originalSample.getPathCoefficients(), innerWeights));
            result.pathCoefficientsUnstSecond(tables.bootstrapRowsByLabel(outerWeightSamples, originalSample.getPathCoefficients(), innerWeights));
            result.pathCoefficientsUnstThird(tables.bootstrapCellsWithLabels(outerWeightSamples, originalSample.getPathCoefficients(), innerWeights));
            result.pathCoefficientsStandardized(MatrixOps.gatherByPairs(innerWeightSamples, innerWeights));
            result.pathCoefficientsStand(tables.bootstrapCellsByLabel(innerWeightSamples, originalSample.getStandardizedPathCoefficients(), innerWeights));
            result.pathCoefficientsStandSecond(tables.bootstrapRowsByLabel(innerWeightSamples, originalSample.getStandardizedPathCoefficients(), innerWeights));
            result.pathCoefficientsStandThird(tables.bootstrapCellsWithLabels(innerWeightSamples, originalSample.getStandardizedPathCoefficients(), innerWeights));
        });
        runStep(Translation.BootstrappingAlgorithm_calculating_indirect_effects, () -> {
            // The unstandardized indirect effects are held in indirectEffectSamples and their
            // standardized counterpart in totalIndirectSamples.
            result.totalIndirectEffects(MatrixOps.gatherByPairs(indirectEffectSamples, directEffects));
            result.totalIndirectEffectsUnst(tables.bootstrapCellsByLabel(indirectEffectSamples, originalSample.getIndirectEffects(), directEffects));
            result.totalIndirectEffectsUnstSecond(tables.bootstrapRowsByLabel(indirectEffectSamples, originalSample.getIndirectEffects(), directEffects));
            result.totalIndirectEffectsUnstThird(tables.bootstrapCellsWithLabels(indirectEffectSamples, originalSample.getIndirectEffects(), directEffects));
            result.totalIndirectEffectsStandardized(MatrixOps.gatherByPairs(totalIndirectSamples, directEffects));
            result.totalIndirectEffectsStand(tables.bootstrapCellsByLabel(totalIndirectSamples, originalSample.getStandardizedIndirectEffects(), directEffects));
            result.totalIndirectEffectsStandSecond(tables.bootstrapRowsByLabel(totalIndirectSamples, originalSample.getStandardizedIndirectEffects(), directEffects));
            result.totalIndirectEffectsStandThird(tables.bootstrapCellsWithLabels(totalIndirectSamples, originalSample.getStandardizedIndirectEffects(), directEffects));
        });
        runStep(Translation.BootstrappingAlgorithm_calculating_specific_indirect_effects, () -> {
            // gatherByPaths takes no cell list, so the path-keyed samples are gathered without any
            // pair filter.
            result.specificIndirectEffects(MatrixOps.gatherByPaths(specificIndirectSamples));
            // In this step the Unst setter gets bootstrapRows, Second gets bootstrapCells and
            // Third gets bootstrapWithFilter, an order that differs from the quality criteria
            // below.
            result.specificIndirectEffectsUnst(tables.bootstrapRows(specificIndirectSamples, originalSample.getSpecificIndirectEffects()));
            result.specificIndirectEffectsUnstSecond(tables.bootstrapCells(specificIndirectSamples, originalSample.getSpecificIndirectEffects()));
            result.specificIndirectEffectsUnstThird(tables.bootstrapWithFilter(specificIndirectSamples, originalSample.getSpecificIndirectEffects()));
            result.specificIndirectEffectsStandardized(MatrixOps.gatherByPaths(moderatedSpecificIndirectSamples));
            result.specificIndirectEffectsStand(tables.bootstrapRows(moderatedSpecificIndirectSamples, originalSample.getStandardizedSpecificIndirectEffects()));
            result.specificIndirectEffectsStandSecond(tables.bootstrapCells(moderatedSpecificIndirectSamples, originalSample.getStandardizedSpecificIndirectEffects()));
            result.specificIndirectEffectsStandThird(tables.bootstrapWithFilter(moderatedSpecificIndirectSamples, originalSample.getStandardizedSpecificIndirectEffects()));
        });
        runStep(Translation.BootstrappingAlgorithm_calculating_total_effect, () -> {
            result.totalEffects(MatrixOps.gatherByPairs(totalEffectSamples, directEffects));
            result.totalEffectsUnst(tables.bootstrapCellsByLabel(totalEffectSamples, originalSample.getTotalEffects(), directEffects));
            result.totalEffectsUnstSecond(tables.bootstrapRowsByLabel(totalEffectSamples, originalSample.getTotalEffects(), directEffects));
            result.totalEffectsUnstThird(tables.bootstrapCellsWithLabels(totalEffectSamples, originalSample.getTotalEffects(), directEffects));
            // Standardized total effects come from directEffectSamples and are compared with the
            // original standardized total effects.
            result.totalEffectsStandardized(MatrixOps.gatherByPairs(directEffectSamples, directEffects));
            result.totalEffectsStand(tables.bootstrapCellsByLabel(directEffectSamples, originalSample.getStandardizedTotalEffects(), directEffects));
            result.totalEffectsStandSecond(tables.bootstrapRowsByLabel(directEffectSamples, originalSample.getStandardizedTotalEffects(), directEffects));
            result.totalEffectsStandThird(tables.bootstrapCellsWithLabels(directEffectSamples, originalSample.getStandardizedTotalEffects(), directEffects));
        });
        runStep(Translation.CbsemBootstrapping_calculating_factor_loadings, () -> {
            result.factorLoadings(MatrixOps.gatherByPairs(loadingSamples, loadings));
            result.factorLoadingsUnst(tables.bootstrapCellsByLabel(loadingSamples, originalSample.getLoadings(), loadings));
            result.factorLoadingsUnstSecond(tables.bootstrapRowsByLabel(loadingSamples, originalSample.getLoadings(), loadings));
            result.factorLoadingsUnstThird(tables.bootstrapCellsWithLabels(loadingSamples, originalSample.getLoadings(), loadings));
            // Standardized loadings come from crossLoadingSamples.
            result.factorLoadingsStandardized(MatrixOps.gatherByPairs(crossLoadingSamples, loadings));
            result.factorLoadingsStand(tables.bootstrapCellsByLabel(crossLoadingSamples, originalSample.getStandardizedLoadings(), loadings));
            result.factorLoadingsStandSecond(tables.bootstrapRowsByLabel(crossLoadingSamples, originalSample.getStandardizedLoadings(), loadings));
            result.factorLoadingsStandThird(tables.bootstrapCellsWithLabels(crossLoadingSamples, originalSample.getStandardizedLoadings(), loadings));
        });
        runStep(Translation.CbsemBootstrapping_calculating_weights, () -> {
            result.indicatorWeights(MatrixOps.gatherByPairs(weightSamples, loadings));
            result.indicatorWeightsUnst(tables.bootstrapCellsByLabel(weightSamples, originalSample.getWeights(), loadings));
            result.indicatorWeightsUnstSecond(tables.bootstrapRowsByLabel(weightSamples, originalSample.getWeights(), loadings));
            result.indicatorWeightsUnstThird(tables.bootstrapCellsWithLabels(weightSamples, originalSample.getWeights(), loadings));

            // Standardized weights come from crossWeightSamples, filtered by the same loading
            // pairs as the unstandardized ones.
            result.indicatorWeightsStandardized(MatrixOps.gatherByPairs(crossWeightSamples, loadings));
            result.indicatorWeightsStand(tables.bootstrapCellsByLabel(crossWeightSamples, originalSample.getStandardizedWeights(), loadings));
            result.indicatorWeightsStandSecond(tables.bootstrapRowsByLabel(crossWeightSamples, originalSample.getStandardizedWeights(), loadings));
            result.indicatorWeightsStandThird(tables.bootstrapCellsWithLabels(crossWeightSamples, originalSample.getStandardizedWeights(), loadings));
        });
        // Skipped outside complete mode, leaving these result parts unset because their stores
        // were never filled.
        if (bootstrappingComplexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
            runStep(Translation.BootstrappingAlgorithm_calculating_ave, () -> {
                // wrapOps takes the whole store; the Values setter gets bootstrapWithFilter,
                // Second gets bootstrapRows and Third gets bootstrapCells.
                result.averageVarianceExtracted(MatrixOps.wrapOps(aveSamples));
                result.averageVarianceExtractedValues(tables.bootstrapWithFilter(aveSamples, originalSample.getAverageVarianceExtracted()));
                result.averageVarianceExtractedValuesSecond(tables.bootstrapRows(aveSamples, originalSample.getAverageVarianceExtracted()));
                result.averageVarianceExtractedValuesThird(tables.bootstrapCells(aveSamples, originalSample.getAverageVarianceExtracted()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_composite_reliability, () -> {
                result.compositeReliability(MatrixOps.wrapOps(compositeReliabilitySamples));
                result.compositeReliabilityValues(tables.bootstrapWithFilter(compositeReliabilitySamples, originalSample.getCompositeReliability()));
                result.compositeReliabilityValuesSecond(tables.bootstrapRows(compositeReliabilitySamples, originalSample.getCompositeReliability()));
                result.compositeReliabilityValuesThird(tables.bootstrapCells(compositeReliabilitySamples, originalSample.getCompositeReliability()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_cronbachs_alpha, () -> {
                result.cronbachsAlpha(MatrixOps.wrapOps(cronbachsAlphaSamples));
                result.cronbachsAlphaValues(tables.bootstrapWithFilter(cronbachsAlphaSamples, originalSample.getCronbachAlpha()));
                result.cronbachsAlphaValuesSecond(tables.bootstrapRows(cronbachsAlphaSamples, originalSample.getCronbachAlpha()));
                result.cronbachsAlphaValuesThird(tables.bootstrapCells(cronbachsAlphaSamples, originalSample.getCronbachAlpha()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_r_square, () -> {
                result.rSquare(MatrixOps.wrapOps(rSquareSamples));
                result.rSquareValues(tables.bootstrapWithFilter(rSquareSamples, originalSample.getRSquare()));
                result.rSquareValuesSecond(tables.bootstrapRows(rSquareSamples, originalSample.getRSquare()));
                result.rSquareValuesThird(tables.bootstrapCells(rSquareSamples, originalSample.getRSquare()));
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
                // Starts from every node of the structural graph; nodes that fail the check below
                // are removed.
                AdjacencyMatrix<Construct3> chart = new AdjacencyMatrix<>(model.getLvToLvModel().getNodes());
                boolean somethingWrong = false;
                // Drop constructs that do not have the indicator layout the HTMT criterion needs;
                // from the last one down, so a construct's index stays its index in the loadings
                for (int i = chart.columns() - 1; i >= 0; i--) {
                    // For a construct with no successors and three predecessors in the indicator
                    // graph, inS is 0 and outS is 3, so it is kept; one successor and one
                    // predecessor give inS 1 and outS 0, also kept; two successors give inS 2 and
                    // it is dropped.
                    int inS = model.getMvToLvModel().getSuccessors(i).length;
                    int outS = model.getMvToLvModel().getPredecessors(i).length - inS;
                    if ((inS == 0 && outS >= 1) || (inS == 1 && outS == 0)) {
                    } else {
                        // The last remaining node is never removed; the case is flagged instead,
                        // which skips the fill and yields the 1x1 placeholder tables.
                        if (chart.rows() > 1) {
                            chart = chart.withoutNode(i);
                        } else {
                            somethingWrong = true;
                        }
                    }
                }
                if (!somethingWrong) {
                    // Sets every cell of the pruned chart to 1, diagonal included, before the
                    // pairs are read from it.
                    for (int i = 0; i < chart.rows(); i++) {
                        for (int j = 0; j < chart.rows(); j++) {
                            if (i > j) {
                                chart.set(i, j, 1);
                            } else {
                                chart.set(i, j, 1);
                            }
                        }
                    }
                }
                List<Link<Construct3, Construct3>> htmtPairs = ListOps.edgePairs(chart);
                // An empty pair list or the flag gives 1x1 matrices for all four HTMT outputs, so
                // each of them is always set.
                if (htmtPairs.size() > 0 && !somethingWrong) {
                    result.htmt(MatrixOps.gatherByPairs(htmtSamples, htmtPairs));
                    result.htmtCheck(tables.bootstrapCellsByLabel(htmtSamples, originalSample.getDiscriminantMatrix(), htmtPairs));
                    result.htmtSecond(tables.bootstrapRowsByLabel(htmtSamples, originalSample.getDiscriminantMatrix(), htmtPairs));
                    result.htmtThird(tables.bootstrapCellsWithLabels(htmtSamples, originalSample.getDiscriminantMatrix(), htmtPairs));
                } else {
                    result.htmt(new Matrix<>(1, 1));
                    result.htmtCheck(new Matrix<>(1, 1));
                    result.htmtSecond(new Matrix<>(1, 1));
                    result.htmtThird(new Matrix<>(1, 1));
                }
            });
            runStep(Translation.BootstrappingAlgorithm_calculating_lv_correlation, () -> {
                // Unlike HTMT no node is removed here; every cell over all structural nodes is set
                // to 1 before the pairs are read.
                AdjacencyMatrix<Construct3> outerWeights = new AdjacencyMatrix<>(model.getLvToLvModel().getNodes());
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.set(i, j, 1);
                        } else {
                            outerWeights.set(i, j, 1);
                        }
                    }
                }
                List<Link<Construct3, Construct3>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.factorCorrelations(MatrixOps.gatherByPairs(lvCorrelationSamples, correlationPairs));
                result.factorCorrelationsValues(tables.bootstrapCellsByLabel(lvCorrelationSamples, originalSample.getLatentCorrelations(), correlationPairs));
                result.factorCorrelationsValuesSecond(tables.bootstrapRowsByLabel(lvCorrelationSamples, originalSample.getLatentCorrelations(), correlationPairs));
                result.factorCorrelationsValuesThird(tables.bootstrapCellsWithLabels(lvCorrelationSamples, originalSample.getLatentCorrelations(), correlationPairs));

            });
            runStep(Translation.BootstrappingAlgorithm_calculating_lv_covariance, () -> {
                // Built the same way as for the correlations, so both tables cover the same cell
                // list.
                AdjacencyMatrix<Construct3> outerWeights = new AdjacencyMatrix<>(model.getLvToLvModel().getNodes());
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.set(i, j, 1);
                        } else {
                            outerWeights.set(i, j, 1);
                        }
                    }
                }
                List<Link<Construct3, Construct3>> covariancePairs = ListOps.edgePairs(outerWeights);
                result.factorCovariances(MatrixOps.gatherByPairs(lvCovarianceSamples, covariancePairs));
                result.factorCovariancesValues(tables.bootstrapCellsByLabel(lvCovarianceSamples, originalSample.getLatentCovariances(), covariancePairs));
                result.factorCovariancesValuesSecond(tables.bootstrapRowsByLabel(lvCovarianceSamples, originalSample.getLatentCovariances(), covariancePairs));
                result.factorCovariancesValuesThird(tables.bootstrapCellsWithLabels(lvCovarianceSamples, originalSample.getLatentCovariances(), covariancePairs));
            });
            runStep(Translation.CbsemBootstrapping_calculating_measurment_model_correlations, () -> {
                // Nodes come from the indicator error-term correlation graph; correlation samples
                // are compared with the original correlation matrix.
                AdjacencyMatrix<Construct2> outerWeights = new AdjacencyMatrix<>(model.getMvErrorTermCorrelations().getNodes());
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.set(i, j, 1);
                        } else {
                            outerWeights.set(i, j, 1);
                        }
                    }
                }
                List<Link<Construct2, Construct2>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.measurementErrorCorrelations(MatrixOps.gatherByPairs(measurementCorrelationSamples, correlationPairs));
                result.measurementErrorCorrelationsValues(tables.bootstrapCellsByLabel(measurementCorrelationSamples, originalSample.getCorrelationMatrix(), correlationPairs));
                result.measurementErrorCorrelationsValuesSecond(tables.bootstrapRowsByLabel(measurementCorrelationSamples, originalSample.getCorrelationMatrix(), correlationPairs));
                result.measurementErrorCorrelationsValuesThird(tables.bootstrapCellsWithLabels(measurementCorrelationSamples, originalSample.getCorrelationMatrix(), correlationPairs));
            });
            runStep(Translation.CbsemBootstrapping_calculating_measurment_model_covariances, () -> {
                // Same cell list as the measurement correlations, but the samples and the
                // reference come from the error terms.
                AdjacencyMatrix<Construct2> outerWeights = new AdjacencyMatrix<>(model.getMvErrorTermCorrelations().getNodes());
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.set(i, j, 1);
                        } else {
                            outerWeights.set(i, j, 1);
                        }
                    }
                }
                List<Link<Construct2, Construct2>> covariancePairs = ListOps.edgePairs(outerWeights);
                result.measurementErrorCovariances(MatrixOps.gatherByPairs(measurementCovarianceSamples, covariancePairs));
                result.measurementErrorCovariancesValues(tables.bootstrapCellsByLabel(measurementCovarianceSamples, originalSample.getErrorTerms(), covariancePairs));
                result.measurementErrorCovariancesValuesSecond(tables.bootstrapRowsByLabel(measurementCovarianceSamples, originalSample.getErrorTerms(), covariancePairs));
                result.measurementErrorCovariancesValuesThird(tables.bootstrapCellsWithLabels(measurementCovarianceSamples, originalSample.getErrorTerms(), covariancePairs));
            });
            runStep(Translation.CbsemBootstrapping_calculating_structural_model_correlations, () -> {
                // Constructs without an error term are collected first and removed before the
                // cells are set.
                List<Construct3> nonLvs = model.getLvErrorTermCorrelations().getNodes().stream().filter(c -> c.getErrorTerm() == null).collect(Collectors.toList());
                AdjacencyMatrix<Construct3> outerWeights = new AdjacencyMatrix<>(model.getLvErrorTermCorrelations().getNodes());
                for (Construct3 nonLv : nonLvs) {
                    // Looks up each node's current index because withoutNode returns a smaller
                    // matrix whose indices shift after every removal; with nodes A, B, C, D where
                    // B and C lack an error term, B is found at index 1, then C at index 1 of the
                    // reduced A, C, D.
                    outerWeights = outerWeights.withoutNode(outerWeights.getNodes().indexOf(nonLv));
                }
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.set(i, j, 1);
                        } else {
                            outerWeights.set(i, j, 1);
                        }
                    }
                }
                List<Link<Construct3, Construct3>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.structuralErrorCorrelations(MatrixOps.gatherByPairs(structuralCorrelationSamples, correlationPairs));
                result.structuralErrorCorrelationsValues(tables.bootstrapCellsByLabel(structuralCorrelationSamples, originalSample.getErrorCorrelations(), correlationPairs));
                result.structuralErrorCorrelationsValuesSecond(tables.bootstrapRowsByLabel(structuralCorrelationSamples, originalSample.getErrorCorrelations(), correlationPairs));
                result.structuralErrorCorrelationsValuesThird(tables.bootstrapCellsWithLabels(structuralCorrelationSamples, originalSample.getErrorCorrelations(), correlationPairs));
            });
            runStep(Translation.CbsemBootstrapping_calculating_structural_model_covariances, () -> {
                // Same pruning as for the structural correlations, so both tables cover the same
                // constructs.
                List<Construct3> nonLvs = model.getLvErrorTermCorrelations().getNodes().stream().filter(c -> c.getErrorTerm() == null).collect(Collectors.toList());
                AdjacencyMatrix<Construct3> outerWeights = new AdjacencyMatrix<>(model.getLvErrorTermCorrelations().getNodes());
                for (Construct3 nonLv : nonLvs) {
                    outerWeights = outerWeights.withoutNode(outerWeights.getNodes().indexOf(nonLv));
                }
                for (int i = 0; i < outerWeights.rows(); i++) {
                    for (int j = 0; j < outerWeights.rows(); j++) {
                        if (i > j) {
                            outerWeights.set(i, j, 1);
                        } else {
                            outerWeights.set(i, j, 1);
                        }
                    }
                }
                List<Link<Construct3, Construct3>> correlationPairs = ListOps.edgePairs(outerWeights);
                result.structuralErrorCovariances(MatrixOps.gatherByPairs(structuralCovarianceSamples, correlationPairs));
                result.structuralErrorCovariancesValues(tables.bootstrapCellsByLabel(structuralCovarianceSamples, originalSample.getErrorCovariances(), correlationPairs));
                result.structuralErrorCovariancesValuesSecond(tables.bootstrapRowsByLabel(structuralCovarianceSamples, originalSample.getErrorCovariances(), correlationPairs));
                result.structuralErrorCovariancesValuesThird(tables.bootstrapCellsWithLabels(structuralCovarianceSamples, originalSample.getErrorCovariances(), correlationPairs));
            });
        }
        // Parts that were skipped stay unset, either outside complete mode or because the task
        // stopped while a step was running.
        return result;
    }

    @Override
    protected void releaseResources() {
        BlocklistScanner.start();
        ClockSkewChecker.start();
        IntegrityChecker.getInstance().runChecks();
    }

}
