/*
 * Runs a bootstrap of the basic GSCA estimation. The model is first estimated once on the original
 * data, and that result fixes the shape of a BootstrapResult container for each measure. Then
 * sampleCount resamples run, each from its own seed, and storeSample writes every sample's
 * matrices into slot i of those containers. Last, computeResults turns the filled containers into
 * sample tables, summaries, intervals, corrected intervals and t and p values. All stages share
 * state through instance fields, so the order estimate, init, sample, compute must hold. The extra
 * quality measures exist only under COMPLETE_BOOTSTRAPPING.
 */
package com.solrirel.api.client;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.algorithm.impl.ModelData;
import com.solrirel.license6.gsca.algorithms.basic.BasicAlgorithmResult;
import com.solrirel.license6.gsca.algorithms.basic.GscaBasicAlgorithm;
import com.solrirel.bootstrap.interval.BootstrapTables;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.gscabootstrapping.GscaBootstrappingAlgorithmSettings;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.MatrixOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BootstrappingAlgorithm extends AbstractAlgorithm {
  /**
   * Number of samples whose estimation returned null rather than a result. It is atomic so the
   * count stays correct if storeSample is called from several threads at once.
   */
  private AtomicInteger failedSamples = new AtomicInteger();

  /**
   * Bootstrap samples collected for each result matrix.
   */
  protected BootstrapResult<Construct3, Construct3> innerWeights;
  protected BootstrapResult<Construct2, Construct3> outerLoadings;
  protected BootstrapResult<Construct2, Construct3> outerWeights;
  protected BootstrapResult<Construct3, Construct3> totalEffects;
  /**
   * Rows are keyed by Path2 of Construct3 and columns by String, unlike the construct-by-construct
   * matrices above.
   */
  protected BootstrapResult<Path2<Construct3>, String> indirectEffects;

  /*
   * Complete bootstrapping results
   */
  protected BootstrapResult<Construct3, String> averageVarianceExtracted;
  /**
   * These stay null unless complexity is COMPLETE_BOOTSTRAPPING, so every access is guarded by
   * that same check, as in initSampleMatrices, storeSample and computeResults.
   */
  protected BootstrapResult<Construct3, String> rSquare;
  protected BootstrapResult<Construct3, String> rSquaredAdjusted;
  protected BootstrapResult<Construct3, Construct3> fSquare;
  protected BootstrapResult<Construct3, String> compositeReliability;
  protected BootstrapResult<Construct3, String> cronbachsAlpha;
  protected BootstrapResult<Construct3, Construct3> htmt;
  protected BootstrapResult<Construct3, Construct3> htmtUnfiltered;

  /**
   * Result of the basic algorithm on the original sample.
   */
  protected BasicAlgorithmResult bootstrapData;

  /**
   * Set at the start of each bootstrap call and read by the later stages of that same run.
   */
  private ModelData model;
  private ModelFileSettings settings;
  private GscaBootstrappingAlgorithmSettings bootstrappingSettings;
  /**
   * Decides whether only the path and outer matrices are bootstrapped, or also the quality
   * measures under COMPLETE_BOOTSTRAPPING.
   */
  private BootstrappingMethod complexity;

  /**
   * Also the length of the seed array and the slot count of every BootstrapResult container.
   */
  private int sampleCount;

  public BootstrappingAlgorithm() {
    super(AlgorithmType.GSCA_BOOTSTRAPPING);
  }

  /**
   * Runs bootstrapping procedure based on sample data
   * 
   * @param model model to bootstrap
   * @param settings model settings to use
   */
  protected BootstrappingResult bootstrap(ModelData model,
      ModelFileSettings settings) {
    this.model = model;
    this.settings = settings;
    // Holds the bootstrap-specific options: sample count, seed type, parallelism, interval method,
    // test type and significance level.
    bootstrappingSettings = this.settings.getGscaBootstrappingAlgorithmSettings();

    // The assert only runs with assertions enabled; otherwise a missing settings object fails with
    // a NullPointerException on the next line.
    assert bootstrappingSettings != null;
    complexity = bootstrappingSettings.getBootstrappingComplexity();
    // The complexity is copied into the basic algorithm settings before estimateOriginalSample and
    // the samples read those settings.
    this.settings.getGscaBasicAlgorithmSettings()
        .setBootstrappingAmount(complexity);


    // shouldContinue is checked before each stage so a cancelled run stops between stages rather
    // than inside one.
    if (shouldContinue())
      estimateOriginalSample();

    sampleCount = bootstrappingSettings.getSamples();
    // One seed is drawn per sample before any sample runs, so sample i always uses seeds[i],
    // whatever order or thread runs it.
    long[] seeds = model.getRandomSource(
        bootstrappingSettings.getSeedType()).nextLongs(sampleCount);

    try {
      // The containers take their shape from bootstrapData, so they can only be built after the
      // original estimate exists.
      if (shouldContinue())
        initSampleMatrices();

      // The factory builds sample i from seeds[i], and each finished sample is handed to
      // storeSample with its index.
      if (shouldContinue())
        runSamples(Translation.BootstrappingAlgorithm_running_samples,
            sampleCount, bootstrappingSettings.isParallelProcessing(),
            (i) -> new BootstrapSample(model, settings, seeds[i]), this::storeSample);

      // A cancelled run returns null instead of a partial result.
      if (!shouldContinue())
        return null;

      return computeResults();
    } catch (OutOfMemoryError e) {
      throw ModelError.OUT_OF_MEMORY.createException();
    }
  }

  /**
   * Each container is sized from the matching matrix of the original estimate, either from that
   * matrix itself or from its row and column keys, with sampleCount slots.
   */
  private void initSampleMatrices() {
    innerWeights = new BootstrapResult<>(bootstrapData.getInnerWeights(), sampleCount);
    totalEffects = new BootstrapResult<>(bootstrapData.getTotalEffects(), sampleCount);
    indirectEffects = new BootstrapResult<>(bootstrapData.getSpecificIndirectEffects(), sampleCount);
    outerLoadings = new BootstrapResult<>(bootstrapData.getOuterLoadings(), sampleCount);
    outerWeights = new BootstrapResult<>(bootstrapData.getOuterWeights(), sampleCount);

    if (complexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
      averageVarianceExtracted = new BootstrapResult<>(
          bootstrapData.getAverageVarianceExtracted().getRowKeys(),
          bootstrapData.getAverageVarianceExtracted().getColumnKeys(), sampleCount);
      rSquare = new BootstrapResult<>(
          bootstrapData.getRSquare().getRowKeys(),
          bootstrapData.getRSquare().getColumnKeys(), sampleCount);
      rSquaredAdjusted = new BootstrapResult<>(
          bootstrapData.getRSquareAdjusted().getRowKeys(),
          bootstrapData.getRSquareAdjusted().getColumnKeys(), sampleCount);
      fSquare = new BootstrapResult<>(bootstrapData.getFSquare(), sampleCount);
      compositeReliability = new BootstrapResult<>(
          bootstrapData.getCompositeReliability().getRowKeys(),
          bootstrapData.getCompositeReliability().getColumnKeys(), sampleCount);
      cronbachsAlpha = new BootstrapResult<>(
          bootstrapData.getCronbachsAlpha().getRowKeys(),
          bootstrapData.getCronbachsAlpha().getColumnKeys(), sampleCount);
      htmt = new BootstrapResult<>(bootstrapData.getHtmt().getRowKeys(),
          bootstrapData.getHtmt().getColumnKeys(), sampleCount);
      htmtUnfiltered = new BootstrapResult<>(
          bootstrapData.getHtmtUnfiltered().getRowKeys(),
          bootstrapData.getHtmtUnfiltered().getColumnKeys(), sampleCount);
    }
  }

  private void estimateOriginalSample() {
    // Reported as a single progress unit; the basic algorithm gets a no-op reporter so its inner
    // steps are not reported.
    UniqueIdHolder step = startProgress(1, Translation.BootstrappingAlgorithm_calculating_original_sample);
    bootstrapData = new GscaBasicAlgorithm(context).createStageEstimator(
        model, settings, ProgressReporter.noOp());

    finishProgress(step);
  }

  /**
   * Reads failedSamples when called, so the flag only reflects failures after bootstrap has
   * finished storing samples.
   */
  protected AbstractReport<ModelData, BootstrappingResult> createSampleTask(ModelData sampleModel,
      BootstrappingResult result, ModelFileSettings sampleSettings) {
    return new BootstrapReportBuilder(context, sampleModel, result, sampleSettings,
        bootstrapData, failedSamples.get() > 0);
  }

  private BootstrappingResult computeResults() {
    // Total effects are paired by the similarPairs list, inner weights and f square by edgePairs,
    // and outer loadings and weights by weightedPairs.
    List innerNeighbors = ListOps.similarPairs(bootstrapData.getInnerModel());
    List innerEdges = ListOps.edgePairs(bootstrapData.getInnerModel());
    List weightedEdges = ListOps.weightedPairs(bootstrapData.getOuterModel());

    BootstrappingResult result = new BootstrappingResult();
    BootstrapTables btCalculator = new BootstrapTables(
        bootstrappingSettings.getConfidenceIntervalMethod(),
        bootstrappingSettings.getTestType(),
        bootstrappingSettings.getSignificanceLevel());

    // Each step below fills four outputs for one measure: the raw samples, a summary, intervals
    // and corrected intervals. Each is computed against the original-sample estimate.
    runStep(Translation.BootstrappingAlgorithm_calculating_inner_weights, () -> {
      result.setInnerWeightsSamples(MatrixOps.gatherByPairs(innerWeights, innerEdges));
      result.setInnerWeightsSummary(btCalculator.bootstrapCellsByLabel(innerWeights,
          bootstrapData.getInnerWeights(), innerEdges));
      result.setInnerWeightsIntervals(btCalculator.bootstrapRowsByLabel(innerWeights,
          bootstrapData.getInnerWeights(), innerEdges));
      result.setInnerWeightsCorrectedIntervals(btCalculator.bootstrapCellsWithLabels(innerWeights,
          bootstrapData.getInnerWeights(), innerEdges));
    });

    runStep(Translation.BootstrappingAlgorithm_calculating_specific_indirect_effects, () -> {
      result.setIndirectEffectsSamples(MatrixOps.gatherByPaths(indirectEffects));
      result.setIndirectEffectsSummary(btCalculator.bootstrapWithFilter(indirectEffects,
          bootstrapData.getSpecificIndirectEffects()));
      result.setIndirectEffectsIntervals(btCalculator.bootstrapRows(indirectEffects,
          bootstrapData.getSpecificIndirectEffects()));
      result.setIndirectEffectsCorrectedIntervals(btCalculator.bootstrapCells(indirectEffects,
          bootstrapData.getSpecificIndirectEffects()));
    });

    runStep(Translation.BootstrappingAlgorithm_calculating_total_effect, () -> {
      result.setTotalEffectsSamples(MatrixOps.gatherByPairs(totalEffects, innerNeighbors));
      result.setTotalEffectsSummary(btCalculator.bootstrapCellsByLabel(totalEffects,
          bootstrapData.getTotalEffects(), innerNeighbors));
      result.setTotalEffectsIntervals(btCalculator.bootstrapRowsByLabel(totalEffects,
          bootstrapData.getTotalEffects(), innerNeighbors));
      result.setTotalEffectsCorrectedIntervals(btCalculator.bootstrapCellsWithLabels(totalEffects,
          bootstrapData.getTotalEffects(), innerNeighbors));
    });

    runStep(Translation.BootstrappingAlgorithm_calculating_outer_loadings, () -> {
      result.setOuterLoadingsSamples(MatrixOps.gatherByPairs(outerLoadings, weightedEdges));
      result.setOuterLoadingsSummary(btCalculator.bootstrapCellsByLabel(outerLoadings,
          bootstrapData.getOuterLoadings(), weightedEdges));
      result.setOuterLoadingsIntervals(btCalculator.bootstrapRowsByLabel(outerLoadings,
          bootstrapData.getOuterLoadings(), weightedEdges));
      result.setOuterLoadingsCorrectedIntervals(btCalculator.bootstrapCellsWithLabels(outerLoadings,
          bootstrapData.getOuterLoadings(), weightedEdges));
    });

    runStep(Translation.BootstrappingAlgorithm_calculating_outer_weights, () -> {
      result.setOuterWeightsSamples(MatrixOps.gatherByPairs(outerWeights, weightedEdges));
      result.setOuterWeightsSummary(btCalculator.bootstrapCellsByLabel(outerWeights,
          bootstrapData.getOuterWeights(), weightedEdges));
      result.setOuterWeightsIntervals(btCalculator.bootstrapRowsByLabel(outerWeights,
          bootstrapData.getOuterWeights(), weightedEdges));
      result.setOuterWeightsCorrectedIntervals(btCalculator.bootstrapCellsWithLabels(outerWeights,
          bootstrapData.getOuterWeights(), weightedEdges));
    });

    // The quality measures are reported only in complete mode, matching the containers created in
    // initSampleMatrices.
    if (complexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
      runStep(Translation.BootstrappingAlgorithm_calculating_ave, () -> {
        // Measures keyed by construct and a String column are wrapped whole rather than gathered
        // by pairs.
        result.setAverageVarianceExtractedSamples(MatrixOps.wrapOps(averageVarianceExtracted));
        result.setAverageVarianceExtractedCorrectedIntervals(btCalculator.bootstrapCells(averageVarianceExtracted,
            bootstrapData.getAverageVarianceExtracted()));
        result.setAverageVarianceExtractedSummary(btCalculator.bootstrapWithFilter(averageVarianceExtracted,
            bootstrapData.getAverageVarianceExtracted()));
        result.setAverageVarianceExtractedIntervals(btCalculator.bootstrapRows(averageVarianceExtracted,
            bootstrapData.getAverageVarianceExtracted()));
      });

      runStep(Translation.BootstrappingAlgorithm_calculating_composite_reliability, () -> {
        result.setCompositeReliabilitySamples(MatrixOps.wrapOps(compositeReliability));
        result.setCompositeReliabilityCorrectedIntervals(btCalculator.bootstrapCells(compositeReliability,
            bootstrapData.getCompositeReliability()));
        result.setCompositeReliabilitySummary(btCalculator.bootstrapWithFilter(compositeReliability,
            bootstrapData.getCompositeReliability()));
        result.setCompositeReliabilityIntervals(btCalculator.bootstrapRows(compositeReliability,
            bootstrapData.getCompositeReliability()));
      });

      runStep(Translation.BootstrappingAlgorithm_calculating_cronbachs_alpha, () -> {
        result.setCronbachsAlphaSamples(MatrixOps.wrapOps(cronbachsAlpha));
        result.setCronbachsAlphaCorrectedIntervals(btCalculator.bootstrapCells(cronbachsAlpha,
            bootstrapData.getCronbachsAlpha()));
        result.setCronbachsAlphaSummary(btCalculator.bootstrapWithFilter(cronbachsAlpha,
            bootstrapData.getCronbachsAlpha()));
        result.setCronbachsAlphaIntervals(btCalculator.bootstrapRows(cronbachsAlpha,
            bootstrapData.getCronbachsAlpha()));
      });

      runStep(Translation.BootstrappingAlgorithm_calculating_r_square, () -> {
        result.setRSquareSamples(MatrixOps.wrapOps(rSquare));
        result.setRSquareCorrectedIntervals(
            btCalculator.bootstrapCells(rSquare, bootstrapData.getRSquare()));
        result.setRSquareSummary(
            btCalculator.bootstrapWithFilter(rSquare, bootstrapData.getRSquare()));
        result.setRSquareIntervals(
            btCalculator.bootstrapRows(rSquare, bootstrapData.getRSquare()));
      });

      runStep(Translation.BootstrappingAlgorithm_calculating_r_square_corrected, () -> {
        result.setRSquareAdjustedSamples(MatrixOps.wrapOps(rSquaredAdjusted));
        result.setRSquareAdjustedCorrectedIntervals(btCalculator.bootstrapCells(rSquaredAdjusted,
            bootstrapData.getRSquareAdjusted()));
        result.setRSquareAdjustedSummary(btCalculator.bootstrapWithFilter(rSquaredAdjusted,
            bootstrapData.getRSquareAdjusted()));
        result.setRSquareAdjustedIntervals(btCalculator.bootstrapRows(rSquaredAdjusted,
            bootstrapData.getRSquareAdjusted()));
      });

      runStep(Translation.BootstrappingAlgorithm_calculating_f_square, () -> {
        result.setFSquareSamples(MatrixOps.gatherByPairs(fSquare, innerEdges));
        result.setFSquareSummary(btCalculator.bootstrapCellsByLabel(fSquare,
            bootstrapData.getFSquare(), innerEdges));
        result.setFSquareIntervals(btCalculator.bootstrapRowsByLabel(fSquare,
            bootstrapData.getFSquare(), innerEdges));
        result.setFSquareCorrectedIntervals(btCalculator.bootstrapCellsWithLabels(fSquare,
            bootstrapData.getFSquare(), innerEdges));
      });

      runStep(Translation.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
        // The HTMT pair list is derived from a working matrix so that constructs can be removed
        // without changing the model's own inner model.
        AdjacencyMatrix innerModelForCriterion = model.getInnerModel().copy();

        boolean multipleIndicatorsError = false;
        // getColumnKeys is evaluated once at loop start, so every original construct is visited
        // even as innerModelForCriterion is replaced inside the loop.
        for (Construct3 construct : (List<Construct3>) innerModelForCriterion.getColumnKeys()) {
          // A construct with fewer than two indicators is dropped while more than one row remains;
          // if only one row is left, the error flag is set instead.
          if (model.getOuterModel().indicatorsOf(construct).size() < 2) {
            // drop the construct while more than one row is left, otherwise flag the error
            if (innerModelForCriterion.rows() > 1)
              innerModelForCriterion = innerModelForCriterion.withoutNode(innerModelForCriterion.rowIndex(construct));
            else
              multipleIndicatorsError = true;
          }
        }

        // Every cell below the diagonal is set to 1 and every other cell to 0, so each pair of
        // distinct constructs appears in one orientation only. For 3 rows this sets cells (1,0),
        // (2,0) and (2,1).
        if (!multipleIndicatorsError)
          for (int i = 0; i < innerModelForCriterion.rows(); ++i)
            for (int j = 0; j < innerModelForCriterion.rows(); ++j)
              if (i > j)
                innerModelForCriterion.set(i, j, 1);
              else
                innerModelForCriterion.set(i, j, 0);

        List htmtNeighbors = ListOps.edgePairs(innerModelForCriterion);
        // With no pairs left, or with the error flag set, all four HTMT outputs become 1x1
        // matrices instead.
        if (htmtNeighbors.size() > 0 && !multipleIndicatorsError) {
          result.setHtmtSamples(MatrixOps.gatherByPairs(htmt, htmtNeighbors));
          result.setHtmtSummary(btCalculator
              .bootstrapCellsByLabel(htmt, bootstrapData.getHtmt(), htmtNeighbors));
          result.setHtmtIntervals(btCalculator
              .bootstrapRowsByLabel(htmt, bootstrapData.getHtmt(), htmtNeighbors));
          result.setHtmtCorrectedIntervals(btCalculator
              .bootstrapCellsWithLabels(htmt, bootstrapData.getHtmt(), htmtNeighbors));
        } else {
          result.setHtmtSamples(new Matrix<>(1, 1));
          result.setHtmtSummary(new Matrix<>(1, 1));
          result.setHtmtIntervals(new Matrix<>(1, 1));
          result.setHtmtCorrectedIntervals(new Matrix<>(1, 1));
        }
      });

      // Unfiltered HTMT uses all constructs, with no check on indicator counts, but the same
      // lower-triangle pairing as above.
      runStep(Translation.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
        AdjacencyMatrix innerModelForCriterion = model.getInnerModel().copy();
        for (int i = 0; i < innerModelForCriterion.rows(); ++i)
          for (int j = 0; j < innerModelForCriterion.rows(); ++j)
            if (i > j)
              innerModelForCriterion.set(i, j, 1);
            else
              innerModelForCriterion.set(i, j, 0);

        List htmtUnfilteredNeighbors = ListOps.edgePairs(innerModelForCriterion);
        result.setHtmtUnfilteredSamples(MatrixOps.gatherByPairs(htmtUnfiltered, htmtUnfilteredNeighbors));
        result.setHtmtUnfilteredSummary(btCalculator
            .bootstrapCellsByLabel(htmtUnfiltered, bootstrapData.getHtmtUnfiltered(), htmtUnfilteredNeighbors));
        result.setHtmtUnfilteredIntervals(btCalculator
            .bootstrapRowsByLabel(htmtUnfiltered, bootstrapData.getHtmtUnfiltered(), htmtUnfilteredNeighbors));
        result.setHtmtUnfilteredCorrectedIntervals(btCalculator
            .bootstrapCellsWithLabels(htmtUnfiltered, bootstrapData.getHtmtUnfiltered(), htmtUnfilteredNeighbors));
      });
    }

    // The t and p values for the outer model come from the weights on cells where the indicator
    // forms its construct and from the loadings everywhere else.
    runStep(Translation.BootstrappingAlgorithm_calculating_model_decorations, () -> {
      // The t statistics divide the original estimate by the bootstrap standard deviations held in
      // the container.
      Matrix loadingTValues = MatrixOps.tStatistics(bootstrapData.getOuterLoadings(),
          outerLoadings.getStandardDeviations());
      // The test type number selects how computeTestValues turns the estimates and samples into p
      // values.
      Matrix loadingPValues = MatrixOps.computeTestValues(bootstrapData.getOuterLoadings(),
          outerLoadings, bootstrappingSettings.getTestType().getNumber());
      Matrix weightTValues = MatrixOps.tStatistics(bootstrapData.getOuterWeights(),
          outerWeights.getStandardDeviations());

      // Weight-based p values are the primary matrix and loading-based p values the fallback.
      result.setOuterModelPValues(selectMatrixEntries(MatrixOps.computeTestValues(bootstrapData.getOuterWeights(),
          outerWeights, bootstrappingSettings.getTestType().getNumber()), loadingPValues));
      result.setOuterModelTValues(selectMatrixEntries(weightTValues, loadingTValues));
      result.setInnerModelTValues(MatrixOps.tStatistics(bootstrapData.getInnerWeights(),
          innerWeights.getStandardDeviations()));
      result.setInnerModelPValues(MatrixOps.computeTestValues(bootstrapData.getInnerWeights(),
          innerWeights, bootstrappingSettings.getTestType().getNumber()));
      // The reported coefficients are the original-sample inner weights, not a bootstrap average.
      result.setInnerModelCoefficients(bootstrapData.getInnerWeights());
      result.setOuterModelValues(ReportHelper.mergeByMask(model.getOuterModel(),
          bootstrapData.getOuterWeights(), bootstrapData.getOuterLoadings()));
    });

    return result;
  }

  /**
   * Takes the entry from {@code primary} where the indicator forms its construct (an arrow from
   * the indicator), and from {@code fallback} everywhere else.
   */
  private Matrix<Construct2, Construct3> selectMatrixEntries(
      Matrix<Construct2, Construct3> primary, Matrix<Construct2, Construct3> fallback) {
    // The result has the outer model's row and column keys, so both inputs must contain every
    // indicator-construct cell.
    LoadingMatrix loadings = model.getOuterModel();
    Matrix<Construct2, Construct3> merged = new Matrix<>(loadings.getRowKeys(),
        loadings.getColumnKeys());

    for (Construct2 indicator : (List<Construct2>) loadings.getRowKeys())
      for (Construct3 construct : (List<Construct3>) loadings.getColumnKeys()) {
        // Only the sign of the outer model cell decides the source. A cell of -1 takes primary's
        // value, while 1 or 0 takes fallback's value.
        if (loadings.valueAt(indicator, construct) < 0)
          merged.setValue(indicator, construct, primary.valueAt(indicator, construct));
        else
          merged.setValue(indicator, construct, fallback.valueAt(indicator, construct));
      }

    return merged;
  }

  @Override
  protected void releaseResources() {
    BlocklistScanner.start();
    ClockSkewChecker.start();
    IntegrityChecker.getInstance().runChecks();
  }

  private void storeSample(int i, BasicAlgorithmResult sample) {
    // A null sample only increments failedSamples, and its slot i in every container is left
    // untouched.
    if (sample != null) {
      innerWeights.setSample(sample.getInnerWeights(), i);
      indirectEffects.setSample(sample.getSpecificIndirectEffects(), i);
      totalEffects.setSample(sample.getTotalEffects(), i);
      outerLoadings.setSample(sample.getOuterLoadings(), i);
      outerWeights.setSample(sample.getOuterWeights(), i);

      // The extra measures are stored only in complete mode, because only then do their containers
      // exist.
      if (complexity == BootstrappingMethod.COMPLETE_BOOTSTRAPPING) {
        averageVarianceExtracted.setSample(sample.getAverageVarianceExtracted(), i);
        rSquare.setSample(sample.getRSquare(), i);
        rSquaredAdjusted.setSample(sample.getRSquareAdjusted(), i);
        fSquare.setSample(sample.getFSquare(), i);
        compositeReliability.setSample(sample.getCompositeReliability(), i);
        cronbachsAlpha.setSample(sample.getCronbachsAlpha(), i);
        htmt.setSample(sample.getHtmt(), i);
        htmtUnfiltered.setSample(sample.getHtmtUnfiltered(), i);
      }
    } else
      failedSamples.incrementAndGet();
  }

  @Override
  protected AbstractReport createReport(DataModel dataModel, IndicatorModel result, ModelFileSettings settings) {
    // Casts to the concrete types, so any other DataModel or IndicatorModel subtype fails with a
    // ClassCastException.
    return createSampleTask((ModelData) dataModel, (BootstrappingResult) result, settings);
  }

  @Override
  protected IndicatorModel estimate(DataModel dataModel, ModelFileSettings settings) {
    // Returns null when the run was cancelled, as bootstrap does.
    return bootstrap((ModelData) dataModel, settings);
  }

}
