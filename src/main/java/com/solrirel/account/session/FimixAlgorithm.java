/*
 * Runs a FIMIX-PLS segmentation: a plain PLS estimate of the input supplies the construct graph
 * and construct scores, then several seeded repetitions are run, and the converged one with the
 * highest score becomes a FimixResults. runEstimation fixes the call order: read settings,
 * estimate the base model, draw one seed per repetition, set the standardization flag, and only
 * then build repetitions, which capture those fields. buildResults then derives per-segment path
 * coefficients, total and indirect effects, R², residual variances, intercepts, fit criteria and a
 * per-repetition summary from the chosen solution. The fields are state written during
 * runEstimation and read by the build helpers.
 */
package com.solrirel.account.session;

import static com.solrirel.licensing9.Translation.*;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.analysis.pls.segmentation.fimix.FimixResults;
import com.solrirel.analysis.pls.segmentation.fimix.InfoProvider;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.fimix.FimixAlgorithmSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.core.common.MatrixFactory;
import com.solrirel.common.ProgressReporter;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

/**
 * FIMIX-PLS segmentation algorithm.
 */
public final class FimixAlgorithm extends AbstractAlgorithm {
  /**
   * Number of segments S; every per-segment loop and table below runs from 0 to segmentCount - 1
   * and expects the solution's arrays to have at least that many entries.
   */
  private int segmentCount;
  private int repetitionCount;
  /**
   * True when the PLS settings use UNSTANDARDIZED; it chooses which buildSegmentCovariances
   * overload is used and is passed to each repetition and to the report.
   */
  private boolean unstandardized;

  /**
   * Convergence threshold derived from the settings as 10 to the minus stop criterion, for example
   * a criterion of 5 gives 1e-5.
   */
  private double stopThreshold;
  private int maxIterations;
  /**
   * Adjacency matrix taken from the base estimate's construct table; hasEdge(t, r) and
   * getPredecessors decide which coefficients are copied and which constructs count as endogenous.
   */
  private AdjacencyMatrix<Construct3> posteriorProbabilities;
  /**
   * Row count of the base construct scores; used as N in the entropy and information criteria and
   * as the number of cases in the final partition.
   */
  private int observationCount;
  private LicenseServerSettings originalModelOutput;
  private boolean calculatingOriginalData = false;
  private ModelFileSettings settings;
  /**
   * One random seed per repetition, indexed by repetition number, so each repetition gets its own
   * random start.
   */
  private long[] seeds;
  /**
   * Results of the repetitions that returned non-null; read again by buildRepetitionSummary after
   * the best one is chosen.
   */
  private List<RepetitionResult> solutions;

  public FimixAlgorithm() {
    super(AlgorithmType.FIMIX);
  }

  /**
   * Builds the FIMIX report from the model, the results, the base PLS output and the
   * standardization flag, so it must run after runEstimation has set those fields.
   */
  protected AbstractReport<WeightingModelReport, FimixResults> createReport(
      WeightingModelReport model,
      FimixResults results,
      ModelFileSettings modelSettings) {
    return new InfoProvider(AlgorithmType.FIMIX, context, model, results, modelSettings, originalModelOutput,
        unstandardized);
  }

  public FimixResults runEstimation(WeightingModelReport model,
      ModelFileSettings modelSettings) {
    assert model != null : "algorithmData!=null";
    assert modelSettings != null : "settings!=null";

    this.settings = modelSettings;
    readAlgorithmSettings();
    computeOriginalModel(model);
    assert originalModelOutput != null : "_originalModelOutput!=null";
    // The graph and case count come from the base estimate, so every repetition shares the same
    // structure and the same number of cases.
    this.posteriorProbabilities = originalModelOutput.getConstructTable();
    this.observationCount = originalModelOutput.getConstructScores().rows();
    // Drawing exactly repetitionCount seeds lets createRepetition index seeds[repNumber] for each
    // number in 0 to repetitionCount - 1.
    this.seeds = model.getRandomSource(settings.getFimixAlgorithmSettings().getSeedType())
        .nextLongs(repetitionCount);

    // This must be set before the repetitions are created, because createRepetition passes the
    // flag into each Repetition.
    unstandardized = settings.getPlsAlgorithmSettings()
        .getStandardizationOption() == StandardizationMode.UNSTANDARDIZED;

    // The repetitions are created in order by the first collect, so progress items are registered
    // in repetition order; only Repetition::toResult runs in parallel, and repetitions that yield
    // null are dropped.
    this.solutions = IntStream.range(0, repetitionCount)
        .mapToObj(this::createRepetition)
        .collect(Collectors.toList())
        .stream()
        .parallel()
        .map(Repetition::toResult)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    // Picks the converged solution with the highest score by sorting in descending order; if none
    // converged, SEGMENT_TOO_SMALL is thrown instead of returning a result.
    return solutions.stream()
        .filter(s -> s.getFit().isConverged())
        .sorted((s, s1) -> -Double.compare(s.getScore(), s1.getScore()))
        .findFirst()
        .map(s -> buildResults(model, s))
        .orElseThrow(() -> ModelError.SEGMENT_TOO_SMALL.createException());

  }

  /**
   * Registers a progress item whose total work is maxIterations and whose label pads the one-based
   * number to width 3, so repNumber 6 shows as "  7", then bundles the shared inputs into a
   * Repetition.
   */
  private Repetition createRepetition(int repNumber) {
    UniqueIdHolder repetitionIdentity = getProgressMonitor().addItem(FimixAlgorithm_repetition_nr
        .withParameters(StringUtils.leftPad("" + (repNumber + 1), 3)), maxIterations);
    return new Repetition(
        repNumber,
        repetitionIdentity,
        stopThreshold,
        maxIterations,
        segmentCount,
        unstandardized,
        seeds[repNumber],
        posteriorProbabilities,
        originalModelOutput.getConstructScores(),
        getProgressMonitor(),
        context);
  }

  private void readAlgorithmSettings() {
    FimixAlgorithmSettings fimixAlgorithmSettings = settings.getFimixAlgorithmSettings();
    assert fimixAlgorithmSettings != null;

    segmentCount = fimixAlgorithmSettings.getSegments();
    // The stop criterion is an exponent: a value of 3 gives 10^-3 = 0.001, and the assertion below
    // needs a positive exponent to keep the threshold inside (0, 1).
    stopThreshold = Math.pow(10, -(double) fimixAlgorithmSettings.getStopCriterium().getValue());
    maxIterations = fimixAlgorithmSettings.getMaxIterations();
    repetitionCount = fimixAlgorithmSettings.getRepetitions();

    assert segmentCount > 0;
    assert stopThreshold > 0 && stopThreshold < 1;
    assert maxIterations > 1;
    assert repetitionCount > 0;
  }

  private void computeOriginalModel(WeightingModelReport algorithmData) {
    // Runs the ordinary PLS estimator on the same input and settings with a no-op progress
    // reporter, and casts its output so the construct table, scores and effects can be read from
    // it.
    originalModelOutput = (LicenseServerSettings) new PlsAlgorithm().createStageEstimator(algorithmData,
        settings, ProgressReporter.noOp());
    assert !calculatingOriginalData : "!_calculatingOriginalData";
  }

  /**
   * Copies the chosen solution's tables into a new FimixResults: probabilities, partition, fit
   * criteria, iteration history, segment-level matrices and combined tables that merge segment
   * values with the base estimate using the construct graph.
   */
  private FimixResults buildResults(
      WeightingModelReport algorithmData,
      RepetitionResult solution) {
    FimixResults results = new FimixResults();
    results.setDataSet(algorithmData);
    results.setMembershipProbabilities(solution.getPairTable());
    // The hard assignment is derived from the same probability table stored on the line above, so
    // both stay consistent.
    results.setSegmentAssignment(buildFinalPartition(solution.getPairTable()));
    results.setModelSelectionCriteria(
        buildRepetitionStats(
            solution.getScore(),
            solution.getPairTable(),
            solution.getSecondaryStat(),
            solution.getCountStat()));
    results.setLnLDevelopment(
        buildIterationTable(
            solution.getSquaredStat(),
            solution.getLogStat(),
            solution.getDfStat(),
            solution.getIndicatorCount()));
    results.setBestScore(solution.getScore());
    results.setRepetitionStatus(buildRepetitionSummary(solution.getIndex()));
    results.setSegmentResidualVariances(wrapSegmentMatricesA(solution.getWeightMatrices()));
    // The wrapped R² matrices are kept in a local because they feed both the stored segment R² and
    // the size-weighted average below.
    final List<Matrix<Construct3, String>> wrappedSegmentMatrices = wrapSegmentMatricesC(
        solution.getRSquaredMatrices());
    results.setSegmentRSquares(wrappedSegmentMatrices);
    results.setMagicIndicatorsByKey(averageWeightedR2(
        wrappedSegmentMatrices, solution.getConstructCount()));

    List<Matrix<Construct3, Construct3>> segmentWeights;
    // Unstandardized runs keep the raw coefficients; otherwise they are rescaled with the
    // membership probabilities and the solution's scores.
    if (unstandardized) {
      segmentWeights = buildSegmentCovariances(solution.getSegmentMatrices(), solution.getSegmentWeights());
    } else {
      segmentWeights = buildSegmentCovariances(solution.getSegmentMatrices(), solution.getSegmentWeights(),
          solution.getPairTable(), solution.getServerSettings());
    }

    results.setSegmentPathCoefficients(segmentWeights);

    results.setCombinedPathCoefficients(CorrelationModel
        .buildSegmentTable(segmentWeights, originalModelOutput.getPathCoefficients(),
            posteriorProbabilities));
    // Total effects are derived from the path coefficients, and indirect effects below are total
    // minus direct, so this order is required.
    List<Matrix<Construct3, Construct3>> sSs = buildSegmentProportions(segmentWeights);

    results.setSegmentTotalEffects(sSs);
    results.setCombinedTotalEffects(CorrelationModel
        .buildTotalTable(sSs, originalModelOutput.getTotalEffects(),
            posteriorProbabilities));

    List<Matrix<Construct3, Construct3>> sC = buildIndirectEffects(
        sSs, segmentWeights);

    results.setSegmentIndirectEffects(sC);
    results.setCombinedIndirectEffects(CorrelationModel
        .buildIndirectTable(sC, originalModelOutput.getIndirectEffects(),
            posteriorProbabilities));

    Matrix<String, String> segmentMatrix = buildSegmentMatrix(solution.getConstructCount());
    results.setSegmentSizes(segmentMatrix);
    // A construct is endogenous when the graph gives it at least one predecessor; constructs
    // without predecessors are left out.
    results.setEndogenousVariables(posteriorProbabilities.getNodes().stream()
        .filter(c -> !posteriorProbabilities.getPredecessors(c).isEmpty()).collect(Collectors.toList()));
    results.setInitialPartition(solution.getInitialPartition());
    results.setLatentVariableScores(solution.getServerSettings());
    results.setStandardizedData(originalModelOutput.getPrimaryTable());
    results.setSegmentIntercepts(wrapSegmentMatricesB(solution.getRawMatrices()));
    return results;

  }

  /**
   * Builds a one-row table labelled "%" with one column per segment holding segmentSizes[r];
   * segmentSizes must have at least segmentCount entries.
   */
  private Matrix<String, String> buildSegmentMatrix(double[] segmentSizes) {
    List<String> segments = IntStream.range(0, segmentCount)
        .mapToObj(s -> ReportCommons_segment.translation() + (s + 1))
        .collect(Collectors.toList());
    Matrix<String, String> segmentProportions = new Matrix<>(
        List.of("%"),
        segments);

    for (int r = 0; r < segmentCount; r++) {
      segmentProportions.set(0, r, segmentSizes[r]);
    }
    return segmentProportions;
  }

  // Assigns each case to the segment with the highest probability.
  private Matrix<String, String> buildFinalPartition(Matrix<String, String> modelMatrix) {
    List<String> ids = originalModelOutput.getConstructScores().getRowKeys();
    Matrix<String, String> segmentProportions = new Matrix<>(ids,
        List.of(FimixAlgorithm_final_partition.translation()));
    segmentProportions.setLeftCornerDescription(originalModelOutput.getConstructScores().getLeftCornerDescription());

    // For each case this keeps the first segment with the strictly largest probability and stores
    // its one-based number, so probabilities (0.2, 0.7, 0.1) give segment 2 and a tie keeps the
    // lower segment.
    for (int the_case = 0; the_case < observationCount; the_case++) {
      // Double.MIN_VALUE is the smallest positive double, so any segment with a positive
      // probability can become the maximum.
      double maxProp = Double.MIN_VALUE;
      for (int r = 0; r < segmentCount; r++) {
        double prop = modelMatrix.get(the_case, r);
        if (prop > maxProp) {
          maxProp = prop;
          segmentProportions.set(the_case, 0, r + 1);
        }
      }
    }

    segmentProportions.setTitle(FimixAlgorithm_discrete_segment_assignment);
    return segmentProportions;
  }

  /**
   * Turns each segment's path coefficient matrix into total effects via CorrelationModel, then
   * subtracts 1.0 on the diagonal, so each diagonal entry ends up one lower than
   * computeTotalEffects returned.
   */
  private List<Matrix<Construct3, Construct3>> buildSegmentProportions(
      List<Matrix<Construct3, Construct3>> matrixList) {
    List<Matrix<Construct3, Construct3>> segmentProportions = new ArrayList<>();
    for (int segment = 0; segment < segmentCount; segment++) {
      Matrix<Construct3, Construct3> covarians = CorrelationModel
          .computeTotalEffects(matrixList.get(segment));
      Matrix<Construct3, Construct3> correlations = covarians
          .subtract(
              MatrixFactory.diagonal(covarians.getRowKeys(),
                  covarians.getColumnKeys(), 1.0));
      correlations.setName(ReportCommons_segment.translation() + (segment + 1));
      segmentProportions.add(correlations);
    }
    return segmentProportions;
  }

  /**
   * For each segment, the indirect effects are total effects minus direct path coefficients,
   * element by element; for example a total of 0.5 and a direct effect of 0.3 give 0.2.
   */
  private List<Matrix<Construct3, Construct3>> buildIndirectEffects(
      List<Matrix<Construct3, Construct3>> segmentProportions,
      List<Matrix<Construct3, Construct3>> segmentWeights) {
    List<Matrix<Construct3, Construct3>> segmentCovariances = new ArrayList<>();
    for (int segment = 0; segment < segmentCount; segment++) {
      Matrix<Construct3, Construct3> segmentProportion = segmentProportions
          .get(segment);
      Matrix<Construct3, Construct3> segmentWeight = segmentWeights.get(segment);
      Matrix<Construct3, Construct3> covariances = segmentProportion
          .subtract(segmentWeight);
      covariances.setName(ReportCommons_segment.translation() + (segment + 1));
      segmentCovariances.add(covariances);
    }
    return segmentCovariances;
  }

  /**
   * Used for unstandardized runs: for each edge t to r in the graph, reads the coefficient at (r,
   * t), negates it and stores it at (t, r), so the result is laid out predecessor by row and
   * target by column.
   */
  private List<Matrix<Construct3, Construct3>> buildSegmentCovariances(Matrix<Construct3, Construct3>[] segmentR,
      Matrix<Construct3, Construct3>[] segmentO) {
    List<Matrix<Construct3, Construct3>> segmentProportions = new ArrayList<>();
    List<Construct3> indicators = posteriorProbabilities.getColumnKeys();
    for (int segment = 0; segment < segmentCount; segment++) {
      Matrix<Construct3, Construct3> segmentProportion = new Matrix<>(indicators,
          indicators);
      segmentProportion.setName(ReportCommons_segment.translation() + (segment + 1));
      Matrix<Construct3, Construct3> rMatrix = segmentR[segment];
      Matrix<Construct3, Construct3> oMatrix = segmentO[segment];
      for (Construct3 r : rMatrix.getRowKeys()) {
        for (Construct3 t : rMatrix.getColumnKeys()) {
          if (posteriorProbabilities.hasEdge(t, r)) {
            double value = rMatrix.valueAt(r, t);
            value *= -1.0;
            segmentProportion.setValue(t, r, value);
          }
        }
      }
      // Each matrix holds only its own kind of predictor (zeros elsewhere), so the second
      // matrix's values are added to the first's.
      for (Construct3 r : oMatrix.getRowKeys()) {
        for (Construct3 t : oMatrix.getColumnKeys()) {
          if (posteriorProbabilities.hasEdge(t, r)) {
            double value = oMatrix.valueAt(r, t);
            value *= -1.0;
            segmentProportion.setValue(t, r, segmentProportion.valueAt(t, r) + value);
          }
        }
      }
      segmentProportions.add(segmentProportion);
    }
    return segmentProportions;
  }

  // Rescales each coefficient by the ratio of the probability-weighted score norms of both constructs.
  private List<Matrix<Construct3, Construct3>> buildSegmentCovariances(Matrix<Construct3, Construct3>[] segmentR,
      Matrix<Construct3, Construct3>[] segmentO,
      Matrix<String, String> rawData,
      Matrix<String, Construct3> modelMatrices) {
    final List<Matrix<Construct3, Construct3>> segmentProportions = new ArrayList<>();
    final List<Construct3> indicators = posteriorProbabilities.getColumnKeys();
    // Each pass uses the segment's column of the probability table as weights; rawData must have a
    // column per segment.
    for (int segment = 0; segment < segmentCount; segment++) {
      Matrix<Construct3, Construct3> segmentProportion = new Matrix<>(indicators,
          indicators);
      Matrix<String, String> modelMatrix = rawData.columnVector(rawData.getColumnKey(segment));
      segmentProportion.setName(ReportCommons_segment.translation() + (segment + 1));
      Matrix<Construct3, Construct3> rMatrix = segmentR[segment];
      Matrix<Construct3, Construct3> oMatrix = segmentO[segment];
      for (Construct3 r : rMatrix.getRowKeys()) {
        for (Construct3 t : rMatrix.getColumnKeys()) {
          if (posteriorProbabilities.hasEdge(t, r)) {
            Matrix<String, Construct3> qMatrix = modelMatrices.columnVector(t);
            Matrix<String, Construct3> zMatrix = modelMatrices.columnVector(r);
            // The factor is sqrt(vT) / sqrt(vZ), so vT = 4 and vZ = 1 double the negated
            // coefficient; a zero vZ gives an infinite or NaN entry.
            double vT = weightedSquares(qMatrix, modelMatrix);
            double vZ = weightedSquares(zMatrix, modelMatrix);
            double value = rMatrix.valueAt(r, t);
            value *= -1.0;
            value *= Math.sqrt(vT) / Math.sqrt(vZ);
            segmentProportion.setValue(t, r, value);
          }
        }
      }
      // Same pass as above for the second matrix. Its values are added to those of the first
      // matrix, which holds zeros on its edges.
      for (Construct3 r : oMatrix.getRowKeys()) {
        for (Construct3 t : oMatrix.getColumnKeys()) {
          if (posteriorProbabilities.hasEdge(t, r)) {
            Matrix<String, Construct3> qMatrix = modelMatrices.columnVector(t);
            Matrix<String, Construct3> zMatrix = modelMatrices.columnVector(r);
            double vT = weightedSquares(qMatrix, modelMatrix);
            double vZ = weightedSquares(zMatrix, modelMatrix);
            double value = oMatrix.valueAt(r, t);
            value *= -1.0;
            value *= Math.sqrt(vT) / Math.sqrt(vZ);
            segmentProportion.setValue(t, r, segmentProportion.valueAt(t, r) + value);
          }
        }
      }
      segmentProportions.add(segmentProportion);
    }
    return segmentProportions;
  }

  // Collects the diagonal of each segment's matrix into a one-column matrix.
  private List<Matrix<Construct3, String>> wrapSegmentMatricesA(Matrix<Construct3, Construct3>[] matrices) {
    final List<Matrix<Construct3, String>> wrappedMatrices = new ArrayList<>();
    int segNumber = 1;
    for (Matrix<Construct3, Construct3> matrix : matrices) {
      final Matrix<Construct3, String> wrappedMatrix = new Matrix<>(matrix.getRowKeys(),
          List.of(ReportCommons_segment.translation() + (segNumber++)));
      for (int i = 0; i < matrix.rows(); i++) {
        wrappedMatrix.set(i, 0, matrix.get(i, i));
      }
      wrappedMatrices.add(wrappedMatrix);
    }
    return wrappedMatrices;
  }

  /**
   * Same extraction as wrapSegmentMatricesA, applied to the intercept matrices: entry (i, i) of
   * each segment's matrix goes to row i of a column named after the one-based segment number.
   */
  private List<Matrix<Construct3, String>> wrapSegmentMatricesB(Matrix<Construct3, Construct3>[] matrices) {
    final List<Matrix<Construct3, String>> wrappedMatrices = new ArrayList<>();
    int segNumber = 1;
    for (final Matrix<Construct3, Construct3> matrix : matrices) {
      final Matrix<Construct3, String> wrappedMatrix = new Matrix<>(matrix.getRowKeys(),
          List.of(ReportCommons_segment.translation() + (segNumber++)));
      for (int i = 0; i < matrix.rows(); i++) {
        wrappedMatrix.set(i, 0, matrix.get(i, i));
      }
      wrappedMatrices.add(wrappedMatrix);
    }
    return wrappedMatrices;
  }

  /**
   * Same diagonal extraction again, here for the R² matrices; the diagonal is read with get(i, i),
   * so rows and columns must share one order.
   */
  private List<Matrix<Construct3, String>> wrapSegmentMatricesC(Matrix<Construct3, Construct3>[] matrices) {
    final List<Matrix<Construct3, String>> wrappedMatrices = new ArrayList<>();
    int segNumber = 1;
    for (final Matrix<Construct3, Construct3> matrix : matrices) {
      final String columnName = ReportCommons_segment.translation() + (segNumber++);
      final Matrix<Construct3, String> wrappedMatrix = new Matrix<>(matrix.getRowKeys(),
          List.of(columnName));
      for (int i = 0; i < matrix.rows(); i++) {
        wrappedMatrix.set(i, 0, matrix.get(i, i));
      }
      wrappedMatrices.add(wrappedMatrix);
    }
    return wrappedMatrices;
  }

  /**
   * Weights each segment's R² by its size and sums them: sizes 0.6 and 0.4 with R² 0.5 and 0.3
   * give 0.42. The segment matrices must use the same row order as the base R² table.
   */
  private Matrix<Construct3, String> averageWeightedR2(
      List<Matrix<Construct3, String>> segmentMatrices,
      double[] segmentSizes) {

    Matrix<Construct3, String> matrixAvgWeightedR2 = new Matrix<>(
        originalModelOutput.getRSquare().getRowKeys(),
        List.of(PosAlgorithm_average_weigthed_r2.translation()));

    for (int s = 0; s < segmentCount; s++) {
      Matrix<Construct3, String> matrixSegmentR2 = segmentMatrices.get(s);
      // add returns the matrix that is reassigned here, so the running sum is carried from one
      // segment to the next.
      matrixAvgWeightedR2 = matrixAvgWeightedR2.add(
          matrixSegmentR2.scale(segmentSizes[s]));
    }

    matrixAvgWeightedR2.setTitle(PosAlgorithm_average_weigthed_r2);

    return matrixAvgWeightedR2;
  }

  /**
   * One row per entry of the third list. Column 0 takes the third list, column 1 the fourth,
   * column 2 the first and column 3 the second; the other lists must be at least as long as the
   * third.
   */
  private Matrix<String, String> buildIterationTable(ArrayList<Double> squaredStats,
      ArrayList<Double> logStats,
      ArrayList<Double> loglikValues,
      ArrayList<Double> deltaValues) {
    List<String> labels = new ArrayList<>();
    labels.add(FimixAlgorithm_lnl_loglikelihood.translation());
    labels.add(FimixAlgorithm_delta.translation());
    labels.add(FimixAlgorithm_lnlc_loglikelihood.translation());
    labels.add(FimixAlgorithm_deltac.translation());

    List<String> rows = IntStream.range(0, loglikValues.size())
        .mapToObj(s -> FimixAlgorithm_iteration.translation() + (s + 1))
        .collect(Collectors.toList());

    Matrix<String, String> sumIterations = new Matrix<>(rows, labels);
    for (int i = 0; i < loglikValues.size(); i++) {
      double loglik = loglikValues.get(i);
      double delta = deltaValues.get(i);
      double lnlc = squaredStats.get(i);
      double deltac = logStats.get(i);
      sumIterations.set(i, 0, loglik);
      sumIterations.set(i, 1, delta);
      sumIterations.set(i, 2, lnlc);
      sumIterations.set(i, 3, deltac);
    }

    return sumIterations;
  }

  /**
   * Rows cover every repetition number from 0 to repetitionCount - 1, but only repetitions kept in
   * solutions fill their row, at the row given by their index.
   */
  private Matrix<String, String> buildRepetitionSummary(int bestRepetition) {
    List<String> labels = List.of(
        FimixAlgorithm_status.translation(),
        FimixAlgorithm_lnl_loglikelihood.translation(),
        FimixAlgorithm_iterations_used.translation(),
        FimixAlgorithm_duration_seconds.translation());

    List<String> rows = IntStream.range(0, repetitionCount)
        .mapToObj(s -> FimixAlgorithm_rep.translation() + " " + s)
        .collect(Collectors.toList());

    Matrix<String, String> table = new Matrix<>(rows, labels);

    solutions.forEach(solution -> {
      int index = solution.getIndex();
      RepetitionStatus fit = solution.getFit();

      table.set(index, 0, fit.getCode());
      // The best repetition's status cell is styled green bold; the others keep the style their
      // status provides.
      table.setRange(index, 0,
          new RangeContext(fit.getLabel(),
              index == bestRepetition
                  ? RangeContext.Style.GREEN_BOLD
                  : fit.getStyle()));

      // The log-likelihood is shown only for converged repetitions; the others get NaN.
      table.set(index, 1, fit.isConverged() ? solution.getScore() : Double.NaN);

      table.set(index, 2, solution.getIterationsUsed());
      table.setRange(index, 2, new RangeContext("" + solution.getIterationsUsed()));

      table.set(index, 3, solution.getDurationSeconds());
      table.setRange(index, 3, new RangeContext("" + solution.getDurationSeconds()));

    });

    return table;

  }

  /**
   * Free parameters are (S - 1) + S·df + S·k; for S = 2, df = 3 and k = 4 that is 1 + 6 + 8 = 15,
   * so AIC = -2·score + 30 and BIC uses ln(N)·15.
   */
  private Matrix<String, String> buildRepetitionStats(double score,
      Matrix<String, String> proportions,
      int df,
      int k) {
    int freePars = (segmentCount - 1) + (segmentCount * df) + (segmentCount * k);

    double aic = -2.0 * score + (2 * freePars);
    double bic = -2.0 * score + Math.log(observationCount) * freePars;
    double caic = -2.0 * score + (Math.log(observationCount) + 1) * freePars;
    double aic3 = -2.0 * score + 3 * freePars;
    double aic4 = -2.0 * score + 4 * freePars;
    double an1 = -2.0 * score + 5.0 * Math.log(observationCount) * freePars;
    // This value, with ln(ln N) as its penalty, is written to the Hannan-Quinn row, while an1 with
    // 5·ln N goes to the MDL5 row.
    double an2 = -2.0 * score + 2.0 * Math.log(Math.log(observationCount)) * freePars;

    // Normed entropy statistic
    double evna = 0.0;
    for (int i = 0; i < observationCount; i++) {
      for (int j = 0; j < segmentCount; j++) {
        double prop = proportions.get(i, j);
        if (prop != 0.0) {
          evna += -1.0 * prop * Math.log(prop);
        }
      }
    }
    double eva;
    if (segmentCount == 1) {
      eva = 0.0;
    } else {
      // eva = 1 - Σ(-p ln p) / (N ln S): with one case at (0.5, 0.5) and S = 2 the sum is ln 2 and
      // eva is 0, while crisp memberships give 1. A single segment is set to 0 to avoid dividing
      // by ln 1 = 0.
      eva = 1.0 - (evna / (observationCount * Math.log(segmentCount)));
    }

    // Normalized entropy criterion
    double nec = 0.0;
    for (int i = 0; i < observationCount; i++) {
      for (int j = 0; j < segmentCount; j++) {
        double prop = proportions.get(i, j);
        if (prop != 0.0) {
          nec += prop * Math.log(prop);
        }
      }
    }
    nec *= -1.0;
    double en = 0.0;
    if (segmentCount > 1) {
      // nec divided by ln S; subtracting ln 1 does not change the value, and S = 1 leaves en at 0.
      en = nec / (Math.log(segmentCount) - Math.log(1.0));
    }
    // Non-fuzzy index
    double tci = 0;
    for (int i = 0; i < observationCount; i++) {
      for (int j = 0; j < segmentCount; j++) {
        double prop = proportions.get(i, j);
        tci += prop * prop;
      }
    }
    double vsk = tci / observationCount;
    double nfi = 0.0;
    if (segmentCount > 1) {
      // With vsk the mean of Σp², nfi = (vsk·N·S - N) / ((S - 1)·N): probabilities (0.5, 0.5) give
      // 0 and (1, 0) give 1.
      nfi = (((vsk * observationCount * segmentCount) - observationCount)
          / ((segmentCount - 1) * observationCount));
    }

    List<String> indexCriterionList = new ArrayList<>();
    indexCriterionList.add(FimixAlgorithm_aic_akaikes_information_criterion.translation());
    indexCriterionList.add(FimixAlgorithm_aic3_modified_aic_with_factor_3.translation());
    indexCriterionList.add(FimixAlgorithm_aic4_modified_aic_with_factor_4.translation());
    indexCriterionList.add(FimixAlgorithm_bic_bayesian_information_criterion.translation());
    indexCriterionList.add(FimixAlgorithm_caic_consistent_aic.translation());
    indexCriterionList.add(FimixAlgorithm_hq_hannan_quinn_criterion.translation());
    indexCriterionList.add(FimixAlgorithm_mdl5_minimum_description_length_with_factor_5.translation());
    indexCriterionList.add(FimixAlgorithm_lnl_loglikelihood.translation());
    indexCriterionList.add(FimixAlgorithm_en_entropy_statistic_normed.translation());
    indexCriterionList.add(FimixAlgorithm_nfi_non_fuzzy_index.translation());
    indexCriterionList.add(FimixAlgorithm_nec_normalized_entropy_criterion.translation());

    // One value column; rows are filled by position, so the order of the labels above must match
    // the set calls below, with eva in row 8 and en in row 10.
    Matrix<String, String> criterionProportions = new Matrix<>(indexCriterionList, 1);
    criterionProportions.set(0, 0, aic);
    criterionProportions.set(1, 0, aic3);
    criterionProportions.set(2, 0, aic4);
    criterionProportions.set(3, 0, bic);
    criterionProportions.set(4, 0, caic);
    criterionProportions.set(5, 0, an2);
    criterionProportions.set(6, 0, an1);
    criterionProportions.set(7, 0, score);
    criterionProportions.set(8, 0, eva);
    criterionProportions.set(9, 0, nfi);
    criterionProportions.set(10, 0, en);

    criterionProportions.setTitle(FimixAlgorithm_model_selection_criteria);

    return criterionProportions;
  }

  @Override
  protected void releaseResources() {
    // Starts the blocklist scanner and the clock skew checker, then runs the integrity checks when
    // the algorithm releases its resources.
    BlocklistScanner.start();
    ClockSkewChecker.start();
    IntegrityChecker.getInstance().runChecks();
  }

  @Override
  protected AbstractReport createReport(final DataModel inputData,
      final IndicatorModel results, final ModelFileSettings settings) {
    // Narrows the generic types by casting, so a report for any other input or result type throws
    // ClassCastException.
    return createReport((WeightingModelReport) inputData, (FimixResults) results, settings);
  }

  @Override
  public IndicatorModel estimate(final DataModel algorithmData,
      ModelFileSettings settings) {
    // Casts the input, so input that is not WeightingModelReport throws ClassCastException.
    return runEstimation((WeightingModelReport) algorithmData, settings);
  }

  /** The sum over the cases of weight * score², for one column of scores and one of weights. */
  private double weightedSquares(Matrix<String, Construct3> scores, Matrix<String, String> weights) {
    double sum = 0;
    // The loop length comes from the scores column, so the weights column needs at least as many
    // rows: weights (0.5, 1) and scores (2, 3) give 0.5·4 + 1·9 = 11.
    for (int i = 0; i < scores.rows(); i++) {
      sum += weights.get(i, 0) * scores.get(i, 0) * scores.get(i, 0);
    }
    return sum;
  }
}
