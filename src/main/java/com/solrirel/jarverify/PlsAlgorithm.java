/*
 * Estimates a partial least squares path model: it repeatedly recomputes an outer weight matrix
 * until the largest change reaches a threshold or an iteration cap. It then builds a
 * LicenseServerSettings result, either from raw indicator data or from a covariance table alone.
 * estimateInternal sets the order: applySettings, initializeFromModel, a sample size check,
 * iterateUntilConverged, then createInitialEstimate. The fields filled by applySettings and
 * initializeFromModel are shared state that every later step reads, so those two must run first.
 * When the data has links, a second instance in the SECOND stage is run on the first result, and
 * its non-formative weight columns are copied from that result instead of being recomputed.
 */
package com.solrirel.jarverify;

import com.solrirel.LicenseArgumentException;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.pls.PlsAlgorithmSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.api.settings.pls.WeightingScheme;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CopulaBuilder;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.LicensePhase;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.licensing9.Translation;
import com.solrirel.core.MatrixOps;
import com.solrirel.math.core.ModelMatrices;
import static com.solrirel.math.core.ModelMatrices.summarize;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.math.graph.matrix.DenseMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

import java.util.ArrayList;
import java.util.List;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

/**
 * One instance estimates one model. Its fields are filled during estimateInternal and are not
 * reset, so a second estimate on the same instance starts from whatever the first one left behind.
 */
public class PlsAlgorithm extends AbstractAlgorithm {
  /**
   * When not null, this replaces the bootstrapping amount from the settings in applySettings. The
   * second-stage instance receives the first instance's value.
   */
  protected BootstrappingMethod bootstrapOverride = null;
  /**
   * The current outer weights, with one row per indicator row key and one column per construct
   * column of structureModel. Each round replaces it, and it is rescaled in place by
   * normalizeByCovariance.
   */
  protected DenseMatrix<Construct2, Construct3> estimate;
  /**
   * Selects what updateStage does in each round: FIRST recomputes the weights, and SECOND copies
   * them from dataSet.
   */
  private LicensePhase stage;
  /**
   * The first-stage result. It is null for instances made by the public constructors and is read
   * only in the SECOND stage.
   */
  private final LicenseServerSettings dataSet;
  private AdjacencyMatrix<Construct3> constructTable;
  private LoadingMatrix<Construct2, Construct3> structureModel;
  private Matrix<String, Construct2> rawData;
  private Matrix<String, String> indicatorNames;
  private Matrix<Construct2, Construct2> initialWeights;
  private Matrix<String, Construct2> auxiliaryWeights;
  private int maxIterations;
  private double stopThreshold;
  private WeightingScheme weightingScheme;
  private BootstrappingMethod bootstrapAmount;
  private boolean estimateFit;
  private StandardizationMode standardizationOption;
  /**
   * The indicator correlation matrix, taken from standardized raw data or from the normalized pair
   * table. It serves as Σ in every w'Σw product.
   */
  protected DenseMatrix<Construct2, Construct2> normalizer;
  /**
   * Weight matrices in the order they were produced. The first entry is the scaled starting
   * estimate, followed by one entry per round. maxAbsChange compares the last two entries.
   */
  private List<DenseMatrix<Construct2, Construct3>> iterationHistory;
  private int sampleSize;
  /**
   * Raw data standardized by initializeFromModel. It is null when the model has only a covariance
   * table.
   */
  private Matrix<String, Construct2> sampledData;

  /**
   * Only estimateInternal uses this constructor with SECOND and a result. The public constructors
   * always pass FIRST and a null dataSet.
   */
  private PlsAlgorithm(LicensePhase stage, LicenseServerSettings dataSet, final Weighting weighting,
                       final BootstrappingMethod bootstrapOverride) {
    super(AlgorithmType.PLS, weighting);
    this.stage = stage;
    this.dataSet = dataSet;
    this.bootstrapOverride = bootstrapOverride;
  }

  /**
   * Uses no weighting and no bootstrap override, so the bootstrapping amount comes from the
   * settings.
   */
  public PlsAlgorithm() {
    this(LicensePhase.FIRST, null, null, null);
  }

  public PlsAlgorithm(final Weighting weighting, final BootstrappingMethod bootstrapOverride) {
    this(LicensePhase.FIRST, null, weighting, bootstrapOverride);
  }

  /**
   * Wraps the converged weights and the correlation matrix with the model's row and column keys.
   * When there is no raw data it takes the covariance-only path; otherwise it takes the data path.
   */
  private LicenseServerSettings createInitialEstimate() {
    Matrix<Construct2, Construct3> weightMatrix = new Matrix<>(structureModel.getRowKeys(), structureModel.getColumnKeys(),
                                                               estimate.values());
    final Matrix<Construct2, Construct2> covariances =
        new Matrix<>(structureModel.getRowKeys(), structureModel.getRowKeys(), normalizer.values());
    // A null rawData means initializeFromModel built the normalizer from the pair table, so there
    // are no scores to compute.
    if (rawData == null) return estimateFromCovariance(weightMatrix, covariances);
    return estimateFromData(weightMatrix, covariances);
  }

  /**
   * Builds construct scores, path coefficients and loadings from the data. Residuals, correlations
   * and total effects are added only for a fit run that is not bootstrapped.
   */
  private LicenseServerSettings estimateFromData(final Matrix<Construct2, Construct3> weightMatrix,
                                      final Matrix<Construct2, Construct2> covariances) {
    // The flag is true when the chosen option is not a standardized one. In that case weights are
    // rescaled to the raw data and scores are computed from unstandardized indicators.
    boolean standardize = !standardizationOption.isStandardized();
    assert sampledData != null;
    final Matrix<Construct2, Construct3> dataMatrix = standardize ?
        ModelMatrices.standardizeWeights(structureModel, weightMatrix, rawData) : weightMatrix;
    final Matrix<String, Construct3> scores;
    if (standardize) {
      scores = ModelMatrices.computeScores(structureModel, context, rawData, dataMatrix);
      // With mean centering, only non-formative constructs get their score columns standardized
      // again. Formative columns keep their mean-centered scale.
      if (standardizationOption == StandardizationMode.MEANCENTERED) {
        for (final Construct3 construct : scores.getColumnKeys()) {
          if (!construct.isFormative()) {
            scores.replaceColumn(construct,
                scores.columnVector(construct).standardized(true, false, false, context));
          }
        }
      }
    } else {
      // Scores come from the standardized data multiplied by the converged weights.
      scores = expandIndicatorWeights(weightMatrix);
    }
    // The path, loading and raw-loading matrices are all derived from the same scores, so they
    // describe one consistent solution.
    final Matrix paths = ModelMatrices.estimatePaths(constructTable, context, scores);
    final Matrix loadings = ModelMatrices.outerLoadings(structureModel, context, scores, sampledData, true);
    final Matrix rawLoadings = ModelMatrices.outerLoadings(structureModel, context, scores, rawData, false);
    // The builder calls feed one result object. Its setters below fill in the parts that exist
    // only for some runs.
    final LicenseServerSettings mode = LicenseServerSettingsFactory.getInstance()
        .withMatrix(constructTable)
        .withStructure(structureModel)
        .withRawData(this.rawData)
        .withIndicatorNames(indicatorNames)
        .withStandardization(standardizationOption)
        .withContext(context)
        .withStandardization(standardizationOption)
        .withBootstrap(bootstrapAmount)
        .withEstimateFit(estimateFit)
        .withSampleData(standardize ? this.rawData : this.sampledData)
        .withDataMatrix(dataMatrix)
        .withRawMatrix(weightMatrix)
        .withWeights(paths)
        .withCovariance(loadings)
        .withOuterLoadings(rawLoadings)
        .withSums(scores.correlationMatrix(context))
        .withCounts(scores.covarianceMatrix(context))
        .withResidualMatrix(scores)
        .withCovarianceFlag(false)
        .withCovarianceB(covariances)
        .withSampleSize(sampleSize).build()
        .create(LicenseServerSettings.class);
    mode.setConstructScores(scores);
    // Unstandardized coefficients and loadings are added only when scores were built from
    // unstandardized data.
    if (standardize) {
      mode.setUnstandardizedPathCoefficients(ModelMatrices.innerModelStatistics(constructTable, context, scores));
      mode.setUnstandardizedOuterLoadings(ModelMatrices.outerModelStatistics(structureModel, context, scores, rawData));
    }
    assert mode.isComplete();
    // Fit statistics need estimateFit together with either complete bootstrapping or no
    // bootstrapping at all. The detailed residual blocks below are added only when there is no
    // bootstrapping.
    if ((bootstrapAmount == BootstrappingMethod.COMPLETE_BOOTSTRAPPING || bootstrapAmount == null) &&
        estimateFit) {
      assert mode.hasFitStatistics();
      if (bootstrapAmount == null) {
        mode.setIndicatorResiduals(ModelMatrices.indicatorResiduals(structureModel, context, sampledData, scores));
        mode.setScoreDescriptives(summarize(scores));
        mode.setWeightHistory(ModelMatrices.weightHistory(structureModel, iterationHistory));
        final Matrix sampledWeights = ModelMatrices.outerResiduals(structureModel, context, sampledData, loadings,
                                                                   weightMatrix);
        final Matrix sampledLoadings = sampledWeights.correlationMatrix(context);
        mode.setOuterResiduals(sampledWeights);
        mode.setOuterResidualCorrelations(sampledLoadings);
        mode.setOuterResidualSummary(summarize(sampledWeights));
        final Matrix sampledCovariances = ModelMatrices.structuralResiduals(constructTable, context,
                                                                            scores, paths);
        mode.setInnerResiduals(sampledCovariances);
        mode.setInnerResidualCorrelations(sampledCovariances.correlationMatrix(context));
        mode.setInnerResidualSummary(summarize(sampledCovariances));
        mode.setTotalEffects(ModelMatrices.totalEffects(constructTable, paths));
        assert mode.isFitComplete();
      }
    }
    return mode;
  }

  /**
   * Used when there is no raw data. Construct covariances come from W'SW, where S is the pair
   * table (or the correlation matrix when the unstandardized flag is false). Loadings come from SW
   * scaled by construct variance.
   */
  private LicenseServerSettings estimateFromCovariance(final Matrix<Construct2, Construct3> weightMatrix,
                                            final Matrix<Construct2, Construct2> covariances) {
    boolean standardize = !standardizationOption.isStandardized();
    final Matrix dataMatrix;
    final Matrix deflation;
    final Matrix weights;
    final Matrix residualMatrix;
    // The unstandardized branch rescales the weights against the pair table and forms construct
    // covariances from that table. The other branch uses the correlation matrix and the weights
    // unchanged.
    if (standardize) {
      dataMatrix = ModelMatrices.standardizeWeights(structureModel, weightMatrix, initialWeights);
      residualMatrix = dataMatrix.transpose().multiply(initialWeights.multiply(dataMatrix));
      deflation = MatrixOps.inverse(residualMatrix);
      weights = ModelMatrices.estimatePathsFromCovariance(constructTable, residualMatrix);
    } else {
      dataMatrix = weightMatrix;
      residualMatrix = dataMatrix.transpose().multiply(covariances.multiply(dataMatrix));
      deflation = MatrixOps.inverse(residualMatrix);
      weights = ModelMatrices.estimatePathsFromCovariance(constructTable, residualMatrix);
    }
    // The indicator-to-construct covariances, masked by the adjacency matrix so that only modelled
    // indicator links keep a value.
    final Matrix system = covariances.multiply(weightMatrix);
    final Matrix maskedSystem = system.multiplyElements(structureModel.getAdjacencyMatrix());
    final Matrix indicatorCovariances = initialWeights.multiply(dataMatrix);
    final Matrix scaledCovariances = new Matrix<>(indicatorCovariances.getRowKeys(), indicatorCovariances.getColumnKeys());
    // divide each column by the variance of its construct
    for (int j=0;j<indicatorCovariances.columns(); j++) {
      // The diagonal of residualMatrix holds each construct's variance. For example, a covariance
      // of 0.6 with a variance of 1.5 gives a loading of 0.4.
      double sum = residualMatrix.get(j,j);
      for (int i=0;i<indicatorCovariances.rows(); i++) {
        scaledCovariances.set(i,j, indicatorCovariances.get(i,j) / sum);
      }
    }
    final Matrix loadings = scaledCovariances.multiplyElements(structureModel.getAdjacencyMatrix());
    final LicenseServerSettings settings = LicenseServerSettingsFactory.getInstance()
        .withMatrix(constructTable)
        .withStructure(structureModel)
        .withLoadingMatrix(initialWeights)
        .withIndicatorNames(indicatorNames)
        .withStandardization(standardizationOption)
        .withContext(context)
        .withStandardization(standardizationOption)
        .withBootstrap(bootstrapAmount)
        .withEstimateFit(estimateFit)
        .withDataMatrix(dataMatrix)
        .withRawMatrix(weightMatrix)
        .withWeights(weights)
        .withCovariance(maskedSystem)
        .withOuterLoadings(loadings)
        .withSums(MatrixOps.normalize(residualMatrix, context))
        .withCounts(residualMatrix)
        .withCovarianceFlag(true)
        .withCovarianceB(covariances)
        .withSampleSize(sampleSize).build()
        .create(LicenseServerSettings.class);
    // For mean-centered data the tensor is an empty matrix keyed like the data. Otherwise the
    // auxiliary table is applied to the weights.
    if (standardize) {
      final Matrix tensor;
      if (standardizationOption == StandardizationMode.MEANCENTERED) {
        tensor = new Matrix<>(auxiliaryWeights.getRowKeys(), dataMatrix.getColumnKeys());
      } else {
        tensor = auxiliaryWeights.applyWeights(dataMatrix, context);
      }
      settings.setUnstandardizedPathCoefficients(ModelMatrices.innerStatistics(constructTable, context, tensor, weights));
      settings.setUnstandardizedOuterLoadings(ModelMatrices.outerStatisticsFromCovariance(structureModel, tensor, auxiliaryWeights,
                                                                          loadings));
    }
    // Indicator residuals, weight history and total effects are attached only when there is no
    // bootstrapping.
    if (bootstrapAmount == null){
      settings.setIndicatorResiduals(system);
      settings.setWeightHistory(ModelMatrices.weightHistory(structureModel, iterationHistory));
      settings.setTotalEffects(ModelMatrices.totalEffects(constructTable, weights));
    }
    return settings;
  }

  /**
   * Runs the iteration loop and reports progress through the monitor from startProgress.
   * iterationHistory must already exist, which initializeFromModel ensures.
   */
  private void iterateUntilConverged() {
    // Scales the starting weights so that each construct proxy has unit variance before its first
    // comparison.
    normalizeByCovariance(estimate, normalizer);
    iterationHistory.add(estimate);
    final UniqueIdHolder logEntry = startProgress(maxIterations,
                                                  Translation.PlsAlgorithm_running_pls_iterations_at_most_x
                                                    .withParameters(Integer.valueOf(maxIterations)));
    int counter = 0;
    boolean running = true;
    while (running && shouldContinue()) {
      counter++;
      updateStage();
      // Adding after each update keeps at least two entries in the history, which maxAbsChange
      // requires.
      iterationHistory.add(estimate);
      double change = maxAbsChange();
      // The loop stops once the largest weight change is at or below the threshold, or once
      // maxIterations rounds have run. If shouldContinue() turns false, the loop also stops. While
      // active, at least one round always runs.
      running = change > stopThreshold && counter < maxIterations;
      updateProgress(logEntry, counter);
    }
    finishProgress(logEntry);
  }

  /**
   * Picks the per-round update for the stage. Any other stage leaves the estimate unchanged.
   */
  protected void updateStage() {
    switch (stage) {
    case FIRST:
      updateWeightVectors();
      break;
    case SECOND:
      updateDataLoadings();
      break;
    default:
      return;
    }
  }

  /**
   * Copies the first-stage standardized outer weights into each non-formative construct column,
   * only at the rows listed as its predecessors. Formative columns keep their current weights.
   */
  protected void updateDataLoadings() {
    for (int weightColumn = 0; weightColumn < constructTable.columns(); weightColumn++) {
      if (constructTable.getColumnKey(weightColumn).isFormative())
        continue;
      for (final int iWeightRow : structureModel.getPredecessors(weightColumn))
        estimate.set(iWeightRow, weightColumn, dataSet.getStandardizedOuterWeights().get(iWeightRow, weightColumn));
    }
  }

  /**
   * One round of the algorithm. It derives inner weights from the construct covariances w'Σw,
   * forms outer proxies from them, applies each construct's measurement mode, and replaces the
   * estimate with the rescaled result.
   */
  protected void updateWeightVectors() {
    final DenseMatrix covariances = estimate.transpose().multiply(
        normalizer.multiply(estimate));
    // The inner weights start at zero: only pairs of adjacent constructs get one.
    final DenseMatrix structure = new DenseMatrix(covariances.rows(), covariances.columns());
    // The switch fills only the entries that the weighting scheme needs. Any unknown scheme
    // throws.
    switch (weightingScheme) {
    case CENTROID:
      constructTable.forEach((iRow, iColumn) -> {
        final double prev = covariances.get(iRow, iColumn);
        // The centroid scheme keeps only the sign: a covariance of -0.3 gives -1, 0.5 gives +1 and
        // exactly 0 gives 0.
        structure.set(iRow, iColumn, prev < 0 ? -1 : prev > 0 ? +1 : 0);
      });
      break;
    case FACTOR:
      constructTable.forEach((iRow, iColumn) -> {
        final double cov = covariances.get(iRow, iColumn);
        structure.set(iRow, iColumn, cov);
      });
      break;
    case PATH:
      for (int column = 0; column < constructTable.columns(); column++) {
        // These are the constructs linked to this column in constructTable. They become the
        // regressors.
        int[] rowIndices = constructTable.getRowIndices(column);
        // Constructs with no row indices get no regression coefficients.
        if (rowIndices.length <= 0)
          continue;
        // Regresses the column's construct on its linked constructs using their covariance block.
        final DenseMatrix v = ScaleStatistics
            .solve(covariances.submatrix(rowIndices, rowIndices), covariances.slice(column, rowIndices));
        int iRow = 0;
        for (final int iWeightColumn : rowIndices) {
          structure.set(column, iWeightColumn, v.get(iRow++, 0));
          // The two directions hold different values: regression coefficients one way and plain
          // covariances the other way.
          structure.set(iWeightColumn, column, covariances.get(column, iWeightColumn));
        }
      }
      break;
    case PCA:
      // The PCA scheme sets only the diagonal to 1, so each proxy is its own construct.
      for (int i = 0; i < structure.rows(); i++) structure.set(i, i, 1d);
      break;
    default:
      throw new LicenseArgumentException();
    }
    // Compute the connection according to the weighting scheme
    DenseMatrix connect = structure.multiply(estimate.transpose()).multiply(normalizer).transpose();
    // Masking with the adjacency matrix removes links to indicators that do not belong to the
    // construct.
    DenseMatrix<Construct2, Construct3> matrix = connect.multiplyBy(structureModel.getAdjacencyMatrix().toDense());
    DenseMatrix<Construct2, Construct3> weights = estimate.copy();
    for (int column = 0; column < constructTable.columns(); column++) {
      AlgorithmMode weightingMode = constructTable.getColumnKey(column).getMeasurementModelWeightingMode();
      boolean hasIndicators = hasIndicators(column);
      // The PCA scheme takes the masked proxy for every construct and ignores its measurement
      // mode.
      if (weightingScheme == WeightingScheme.PCA) {
        weights.copyColumn(column, matrix, column);
      } else {
        switch (weightingMode) {
        case MODE_A:
          weights.copyColumn(column, matrix, column);
          break;
        case MODE_B:
          weights.setColumn(column, computeCovariance(matrix, column));
          break;
        case PREDEFINED:
          weights.copyColumn(column, estimate, column);
          break;
        case SUMSCORES:
          // The sum-scores mode gives each linked indicator a weight of 1 and every other
          // indicator a weight of 0.
          weights.setColumn(column, nonZeroColumnFlags(matrix, column));
          break;
        // The automatic mode uses regression weights when hasIndicators is true for the column,
        // and otherwise falls back to the mode A proxy.
        case AUTOMATIC:
          if (hasIndicators) {
            weights.setColumn(column, computeCovariance(matrix, column));
          } else {
            weights.copyColumn(column, matrix, column);
          }
          break;
        default:
          throw new LicenseArgumentException();
        }
      }
    }
    // The new matrix replaces the estimate, so iterateUntilConverged records a new entry each
    // round.
    estimate = weights;
    normalizeByCovariance(estimate, normalizer);
  }

  /**
   * Returns 1 for each non-zero entry of the column and 0 otherwise. For example, [0.4, 0, -0.2]
   * becomes [1, 0, 1].
   */
  private static double[] nonZeroColumnFlags(final DenseMatrix<Construct2, Construct3> value, final int iColumn) {
    final double[] result = new double[value.rows()];
    for (int iRow=0;iRow<value.rows(); iRow++) {
      if (value.get(iRow, iColumn) == 0) continue;
      result[iRow] = 1;
    }
    return result;
  }

  /**
   * Mode B weights. It solves the indicator correlation block of the column's predecessors against
   * the proxy values for that column and places each coefficient at its predecessor's row. All
   * other rows stay 0.
   */
  private double[] computeCovariance(final DenseMatrix<Construct2, Construct3> matrix, final int column) {
    final double[] result = new double[matrix.rows()];
    final int[] map = structureModel.getPredecessors(column);
    final DenseMatrix w = ScaleStatistics.solve(normalizer.submatrix(map, map),
                                                matrix.submatrix(new int[]{column}, map));
    int iRow = 0;
    for (final int i : map) {
      result[i]=w.get(iRow++,0);
    }
    return result;
  }

  /**
   * True when structureModel lists at least one successor for the column. The automatic mode uses
   * this to choose between regression and proxy weights.
   */
  private boolean hasIndicators(int column) {
    return structureModel.getSuccessors(column).length > 0;
  }

  /**
   * Computes construct scores. Formative constructs weight the raw columns with the given values.
   * The others multiply the standardized columns by the current estimate.
   */
  private Matrix<String, Construct3> expandIndicatorWeights(final Matrix<Construct2, Construct3> value) {
    final List<Construct3> constructs = constructTable.getRowKeys();
    final Matrix<String, Construct3> indicatorWeightMatrix = new Matrix<>(sampledData.getRowKeys(), constructs);
    for (int column = 0; column < constructTable.columns(); column++) {
      if (indicatorWeightMatrix.getColumnKey(column).isFormative()) {
        final int[] map = structureModel.getPredecessors(column);
        indicatorWeightMatrix.setColumn(column,
            rawData.selectColumns(map).applyWeights(value.columnEntries(column, map), context).getColumn(0));
      } else {
        final int[] map = structureModel.getPredecessors(column);
        indicatorWeightMatrix.setColumn(column,
            sampledData.selectColumns(map).toDense()
                .product(estimate.slice(column, map), context).columnValues(0));
      }
    }
    return indicatorWeightMatrix;
  }

  protected AbstractReport<WeightingModelReport, LicenseServerSettings> createReport(final WeightingModelReport data,
                                                                             final LicenseServerSettings result,
                                                                             final ModelFileSettings settings) {
    return new PlsReport(context, data, result, settings);
  }

  /**
   * Returns null if shouldContinue turns false before the first result is built. Every step is
   * skipped once shouldContinue is false.
   */
  protected LicenseServerSettings estimateInternal(final WeightingModelReport data, final ModelFileSettings settings) {
    assert data != null;
    assert settings!=null;
    applySettings(settings);
    if (shouldContinue()) initializeFromModel(data, settings);
    // For example, with at most 3 indicators and at most 2 paths per construct, the minimum is 4
    // rows. A sample of 3 raises SAMPLE_SIZE_TOO_SMALL.
    int minimumSampleSize = maxParameterCount(constructTable, structureModel);
    if (sampleSize < minimumSampleSize)
      ModelError.SAMPLE_SIZE_TOO_SMALL.throwError("" + minimumSampleSize);
    if (shouldContinue()) iterateUntilConverged();
    LicenseServerSettings estimate = null;
    if (shouldContinue()) {
      estimate = createInitialEstimate();
    }
    // Only a FIRST-stage run starts a second stage, so the nested instance cannot start another
    // one.
    if (shouldContinue() && data.hasAnyLinks() && stage == LicensePhase.FIRST) {
      setStatus(Translation.PlsAlgorithm_running_second_stage);
      // The first result becomes the dataSet from which the second stage reads construct scores
      // and outer weights.
      final PlsAlgorithm algorithm =
          new PlsAlgorithm(LicensePhase.SECOND, estimate, context, bootstrapOverride);
      estimate = (LicenseServerSettings) algorithm.createStageEstimator(data, settings, getProgressMonitor());
    }
    return estimate;
  }

  // largest absolute weight change between the last two iterations
  private double maxAbsChange() {
    // Both entries are compared cell by cell, so they must have the same dimensions.
    assert iterationHistory.size() >= 2 : "_oawStats.size()>=2";
    final DenseMatrix<Construct2, Construct3> latest =
        iterationHistory.get(iterationHistory.size() - 1);
    final DenseMatrix<Construct2, Construct3> previous =
        iterationHistory.get(iterationHistory.size() - 2);
    double maxDiff = 0;
    for (int column = 0; column < latest.columns(); column++) {
      for (int row = 0; row < latest.rows(); row++) {
        double diff = Math.abs(latest.get(row, column) - previous.get(row, column));
        if (diff > maxDiff)
          maxDiff = diff;
      }
    }
    return maxDiff;
  }

  /**
   * Loads the model tables, builds the correlation basis and sets the starting weights. It reads
   * standardizationOption, so applySettings must run first.
   */
  private void initializeFromModel(final WeightingModelReport data, final ModelFileSettings settings) {
    initialWeights = data.getPairTable();
    auxiliaryWeights = data.getSecondaryTable();
    // Initialize matrices, paths, datamatrix & standardized estimate
    rawData = data.getPrimaryTable();
    constructTable = data.getConstructTable();
    structureModel = data.getConstructIndicatorMap();
    indicatorNames = data.getStringTable();
    sampleSize = data.getRowCount();
    iterationHistory = new ArrayList<>();
    // The second stage rebuilds the construct table, structure and raw data from the first-stage
    // scores. This replaces the values read just above.
    if (stage == LicensePhase.SECOND) {
      CopulaBuilder loader = new CopulaBuilder(dataSet.getConstructScores(),
                                               data.getConstructTable(),
                                               data.getConstructIndicatorMap(),
                                               data.getPrimaryTable(), data.getPaths(), data.getHierarchies(),
                                               data.getGroups(), context,
                                               settings.getPlsAlgorithmSettings().isVaryCopulaByBinaryCategories(),
                                               standardizationOption.isStandardized());
      loader.build();
      constructTable = loader.getLoadings();
      structureModel = loader.getStructure();
      rawData = loader.getRawData();
    }
    // With data, Σ is the correlation matrix of the standardized data. Without data, the pair
    // table must exist and its normalized form is used.
    if (rawData != null) {
      sampledData = rawData.standardized(true, true, false, context);
      normalizer = sampledData.correlationMatrix(context).toDense();
    } else {
      // no raw data: work from the covariance matrix only
      assert initialWeights != null;
      sampledData = null;
      normalizer = MatrixOps.normalize(initialWeights, context).toDense();
    }
    // The starting weights come from the settings' initial values at each linked cell, and all
    // other cells are 0.
    estimate = PlsAlgorithm.createInitialWeights(structureModel, settings.getPlsAlgorithmSettings());
  }

  /**
   * Copies settings into fields. The stop threshold is 10 raised to the negative criterion, so a
   * criterion of 7 gives 1e-7. The asserts require this value to lie strictly between 0 and 1.
   */
  private void applySettings(final ModelFileSettings settings) {
    PlsAlgorithmSettings plsAlgorithmSettings = settings.getPlsAlgorithmSettings();
    assert plsAlgorithmSettings != null;
    maxIterations = plsAlgorithmSettings.getMaxIterations();
    weightingScheme = plsAlgorithmSettings.getWeightingScheme();
    estimateFit = plsAlgorithmSettings.isEstimateFit();
    stopThreshold = Math.pow(10.0, -plsAlgorithmSettings.getStopCriterium().getValue());
    standardizationOption = plsAlgorithmSettings.getStandardizationOption();
    assert weightingScheme != null;
    assert stopThreshold > 0 && stopThreshold < 1;
    // An override given to the constructor takes precedence over the settings value.
    if (bootstrapOverride != null) bootstrapAmount = bootstrapOverride;
    else bootstrapAmount = plsAlgorithmSettings.getBootstrappingAmount();
  }

  @Override
  protected void releaseResources() {
    // Starts the blocklist and clock skew checks and runs the integrity checks.
    BlocklistScanner.start();
    ClockSkewChecker.start();
    IntegrityChecker.getInstance().runChecks();
  }

  /**
   * Divides each weight column in place by the square root of its proxy variance, taken from the
   * diagonal of w'Σw. For example, a diagonal of 4 divides that column by 2, which makes the proxy
   * variance 1.
   */
  private static void normalizeByCovariance(DenseMatrix<Construct2, Construct3> pred_w,
                                            DenseMatrix<Construct2, Construct2> COV_ALL) {
    DenseMatrix covariances = pred_w.transpose().multiply(COV_ALL.multiply(pred_w));
    for (int column = 0; column < pred_w.columns(); column++) {
      double variance = Math.sqrt(covariances.get(column, column));
      for (int row = 0; row < pred_w.rows(); row++) {
        pred_w.set(row, column, pred_w.get(row, column) / variance);
      }
    }
  }

  /**
   * Returns one more than the largest of each column's getMaxRow value and its count of linked
   * rows in the path table, so the result is at least 1. For example, values of (3,1) and (2,2)
   * give max(3,2) + 1 = 4.
   */
  private static int maxParameterCount(final AdjacencyMatrix<Construct3> paths, final LoadingMatrix<Construct2, Construct3> loadings) {
    int maxParameters = 0;
    final LoadingMatrix<Construct2, Construct3> indicators = loadings;
    for (int i = 0; i < indicators.columns(); i++) {
      final int maxIndicators = indicators.getMaxRow(i);
      final int verticalParamsWPaths = maxIndicators > maxParameters ? maxIndicators : maxParameters;
      final int connectionPaths = paths.getRowIndices(i).length;
      maxParameters = connectionPaths > verticalParamsWPaths ? connectionPaths : verticalParamsWPaths;
    }
    return 1 + maxParameters;
  }

  /**
   * Builds a zero matrix shaped like the structure and sets only the linked cells. Each is set to
   * the initial weight that the settings return for that row and column key pair.
   */
  private static DenseMatrix<Construct2, Construct3> createInitialWeights(final LoadingMatrix<Construct2, Construct3> structure,
                                                                          final PlsAlgorithmSettings settings) {
    final List<Construct2> constructs = structure.getRowKeys();
    final List<Construct3> indicators = structure.getColumnKeys();
    final DenseMatrix<Construct2, Construct3> weightPattern = new DenseMatrix<>(structure.rows(), structure.columns());
    for (int j = 0; j < structure.columns(); j++) {
      final int[] map = structure.getPredecessors(j);
      for (int i=0; i<map.length; i++) {
        final int weightRow = map[i];
        final double initialValue = settings.lookupInitialWeight(constructs.get(weightRow), indicators.get(j));
        weightPattern.set(weightRow, j, initialValue);
      }
    }
    return weightPattern;
  }

  @Override
  protected AbstractReport createReport(DataModel data, IndicatorModel results, ModelFileSettings settings) {
    // The casts fail with ClassCastException unless a WeightingModelReport and a LicenseServerSettings are
    // passed.
    return createReport((WeightingModelReport) data, (LicenseServerSettings) results, settings);
  }

  /**
   * The cast fails with ClassCastException unless a WeightingModelReport is passed.
   */
  @Override
  protected IndicatorModel estimate(DataModel data, ModelFileSettings settings) {
    return estimateInternal((WeightingModelReport) data, settings);
  }

}
