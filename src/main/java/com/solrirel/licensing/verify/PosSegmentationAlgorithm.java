/*
 * Splits the rows of the primary data table into a configured number of groups and then moves rows
 * between groups to raise an R-square-based objective. It does this by estimating a separate model
 * for each group through PlsAlgorithm. calculate runs the stages in a fixed order. initialize
 * reads the settings and fits the whole-sample model. createInitialSolution builds the starting
 * partition, either from a random cut or from FIMIX. optimizeSegmentation alternates distance
 * computation and trial moves, and buildResult turns the best partition into report tables. All
 * stages share state through the fields, so the stages depend on initialize having run first
 * within the same calculate call.
 */
package com.solrirel.licensing.verify;

import com.solrirel.api.settings.BootstrappingMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.api.settings.pos.InitialSeparation;
import com.solrirel.api.settings.pos.OptimizationCriterion;
import com.solrirel.api.settings.pos.PosAlgorithmSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.ArrayUtils;
import com.solrirel.core.MatrixOps;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.ReportHelper;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.account.session.FimixAlgorithm;
import com.solrirel.analysis.pls.segmentation.fimix.FimixResults;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.jarverify.PlsAlgorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class PosSegmentationAlgorithm extends
    AbstractAlgorithm
{
  /**
   * Upper bound on optimization rounds; initialize rejects values below 1, and round zero counts
   * as one of them.
   */
  private int maxIterations;

  /**
   * Number of segments; a value of zero or less makes initialize fail, so calculate returns null.
   */
  private int groups;

  /**
   * When true, round zero moves every row to its nearest group at once; otherwise round zero only
   * computes distances and makes no move.
   */
  private boolean changeAllInFirstRound;

  private InitialSeparation initialSeparation;

  /**
   * Minimum objective gain an accepted round needs for the search to go on; a smaller gain is
   * still accepted but ends the loop.
   */
  private double convergenceTolerance = 0.000001d;

  /**
   * Row count of the whole primary table, used as the denominator for group shares and
   * percentages.
   */
  private int rowCount;

  /**
   * Whole-sample input; each group's data is derived from it through withTables.
   */
  private WeightingModelReport algorithmData;

  /**
   * Construct graph of the whole-sample model; a node's predecessors are the constructs whose path
   * coefficients point into it.
   */
  private AdjacencyMatrix<Construct3> groupingModel;

  /**
   * Indicator-to-construct map; the predecessors of a construct's column give the indicator
   * columns used in the distance formula.
   */
  private LoadingMatrix<Construct2, Construct3> variableMapping;

  /**
   * Model estimated on all rows; buildResult reports its tables as the original values.
   */
  private LicenseServerSettings segmentationModel;

  /**
   * Working partition that the moves change; row indexes refer to the order of its groups laid end
   * to end.
   */
  private SegmentSolution<String, Construct2> currentSolution;

  /**
   * Construct whose caption equals the configured local construct; it is set only for the two
   * criteria that score a single construct.
   */
  private Construct3 localConstructIndicator;

  private List<Construct3> localConstructGroups;

  /**
   * Starting partition, kept for the initial-assignment and initial path tables in the result.
   */
  private SegmentSolution<String, Construct2> initialSolution;

  /**
   * Last accepted partition; each trial move starts from it.
   */
  private SegmentSolution<String, Construct2> bestSolution;

  private int iterationsUsed;

  /**
   * Objective values in order of acceptance, starting with the value of the initial partition.
   */
  private List<Double> objectiveHistory;

  /**
   * Largest number of trial moves counted in any one round.
   */
  private int maxSearchDepthUsed;

  private double bestObjective;

  /**
   * Objective of the solution most recently scored; updateObjective is the only method that writes
   * it.
   */
  private double currentObjective;

  /**
   * Limit on trial moves per round; reaching it ends the whole search.
   */
  private int searchDepth;

  private OptimizationCriterion optimizationCriterion;

  private ModelFileSettings settings;

  public PosSegmentationAlgorithm() {
    super(AlgorithmType.POS);
  }

  /**
   * Wraps the input, results and settings in the report writer, using the context from the base
   * class.
   */
  protected AbstractReport<WeightingModelReport, PlsResults> createPosReport(
      WeightingModelReport data,
      PlsResults result,
      ModelFileSettings settings) {
    return new PlsPosReportWriter(context, data, result, settings);
  }


  /**
   * Runs the stages in order and checks shouldContinue before each one, so a stop at any point
   * returns null. A null result also comes back when initialize rejects the settings.
   */
  public PlsResults calculate(WeightingModelReport algorithmData, ModelFileSettings settings) {
    assert algorithmData != null : "algorithmData!=null";
    assert settings != null : "settings!=null";

    // Stored first because initialize and every model estimation read this field.
    this.settings = settings;
    PlsResults result = null;
    if (!initialize(algorithmData)) {
      return result;
    }
    if (shouldContinue()) {
      UniqueIdHolder solutionTask = startProgress(1,
          Translation.PosAlgorithm_separating_values_to_x_groups.withParameters(groups));
      createInitialSolution();
      finishProgress(solutionTask);
    }
    if (shouldContinue()) {
      optimizeSegmentation();
    }
    if (shouldContinue()) {
      result = buildResult();
    }
    return result;
  }

  /**
   * Resets all per-run state so an instance can be run again, then fits the whole-sample model
   * before validating the settings. It returns false when groups is zero or less, when
   * maxIterations is below 1, or when the chosen local construct has no predecessors.
   */
  private boolean initialize(WeightingModelReport algorithmData) {
    PosAlgorithmSettings algorithmSettings = settings.getPosAlgorithmSettings();
    assert (algorithmSettings != null);
    this.algorithmData = algorithmData;
    this.segmentationModel = createSegmentModel(algorithmData);
    this.groupingModel = segmentationModel.getConstructTable();
    this.variableMapping = segmentationModel.getConstructIndicatorMap();
    this.currentSolution = null;
    this.initialSolution = null;
    this.bestSolution = null;
    this.objectiveHistory = new ArrayList<Double>();
    this.maxSearchDepthUsed = 0;
    this.iterationsUsed = 0;
    groups = algorithmSettings.getGroups();
    if (groups <= 0) {
      return false;
    }
    maxIterations = algorithmSettings.getMaxIterations();
    if (maxIterations < 1) {
      return false;
    }
    changeAllInFirstRound = algorithmSettings.isChangeAllInFirstRound();
    optimizationCriterion = algorithmSettings.getOptimizationCriterion();
    currentObjective = 0d;
    bestObjective = 0d;
    // Only the two criteria that score a single construct need the local construct; the ALL
    // variants sum over every construct that has an R square.
    if (optimizationCriterion == OptimizationCriterion.SUM_OF_R_SQUARES ||
        optimizationCriterion == OptimizationCriterion.SUM_OF_WEIGHTED_R_SQUARES) {
      String localConstruct = algorithmSettings.getLocalConstruct();
      assert localConstruct != null;
      // Matching is by caption; if several rows share the caption, the last one wins, and the
      // assert after the loop requires at least one match.
      for (Construct3 construct : this.algorithmData.getConstructTable().getRowKeys()) {
        if (construct.getCaption().equals(localConstruct)) {
          localConstructIndicator = construct;
        }
      }
      assert (localConstructIndicator != null);
      // A construct without predecessors has nothing predicting it, so no R square exists to
      // optimize and initialize fails.
      localConstructGroups = groupingModel.getPredecessors(localConstructIndicator);
      if (localConstructGroups.isEmpty()) {
        return false;
      }
    }
    initialSeparation = algorithmSettings.getInitialSeparation();
    searchDepth = algorithmSettings.getSearchDepth();
    rowCount = algorithmData.getPrimaryTable().rows();
    return true;

  }

  /**
   * Builds the starting partition with one of two factories. Current and best each start from
   * their own copy() of it, so the moves in optimizeSegmentation act on those copies rather than
   * on the initial solution.
   */
  private void createInitialSolution() {
    Matrix dataTable = algorithmData.getPrimaryTable();
    if (initialSeparation == InitialSeparation.RANDOM_CUT) {
      // The seed type's random flag goes to the factory together with the table and the group
      // count.
      ParameterFactory factory = new RandomCutParameterFactory();
      initialSolution = new SegmentSolution<>(factory
          .createParameters(dataTable, groups,
              settings.getPosAlgorithmSettings().getSeedType().isRandom()));
    }
    else if (initialSeparation == InitialSeparation.FIMIX) {
      assert settings.getFimixAlgorithmSettings().getSegments() == settings
          .getPosAlgorithmSettings().getGroups();
      // The FIMIX segment assignment is the initial partition. The assert requires the FIMIX
      // segment count to equal the group count.
      FimixResults fimixSearchTask = (FimixResults) new FimixAlgorithm()
          .createStageEstimator(algorithmData, settings, getProgressMonitor());
      // The factory receives the FIMIX segment assignment in addition to the table and the group
      // count.
      ParameterFactory factory = new FimixParameterFactory();
      initialSolution = new SegmentSolution<>(factory
          .createParametersWithHelp(dataTable, groups,
              fimixSearchTask.getSegmentAssignment()));
    }
    else {
      assert (false);
    }
    currentSolution = initialSolution.copy();
    bestSolution = initialSolution.copy();
  }

  /**
   * Rounds after the first work as follows. The method computes each row's distance to every group
   * model, lists the rows whose nearest group is not their own, and tries those moves one at a
   * time, each starting from the best partition. It stops trying at the first move that scores at
   * least as well as the best, or when the depth limit is reached or the moves run out. An
   * accepted move becomes the new best, and the search continues only while the gain reaches
   * convergenceTolerance.
   */
  private void optimizeSegmentation() {
    UniqueIdHolder solutionTask = startProgress(maxIterations,
        Translation.PosAlgorithm_optimizing_segmentation_solution);
    int i;
    boolean cont = true;
    Object initialization = null;

    // The objective of the initial partition is the baseline that every later trial must match or
    // beat.
    updateObjective(initialSolution);
    bestObjective = currentObjective;
    objectiveHistory.add(currentObjective);

    for (i = 0; i < maxIterations && cont; i++) {
      // Distances are computed every round, including round zero when changeAllInFirstRound is
      // false and the table goes unused.
      double[][] distanceTable = computeDistances(groups, currentSolution);
      if (!shouldContinue()) {
        break;
      }

      if (i != 0) {
        int searchDepth = 0;
        // Moves are found on currentSolution, which at this point holds the same partition as
        // bestSolution, so their row indexes also fit the best copies made below.
        Iterator<RowMove> moves = findMoves(distanceTable).iterator();
        boolean improving;
        do {
          // Resetting to the best partition makes each trial a single move away from it, so trials
          // do not accumulate.
          currentSolution = bestSolution.copy();
          if (!shouldContinue()) {
            break;
          }
          if (!moves.hasNext()) {
            // no candidate moves left: the search counts as exhausted
            searchDepth = this.searchDepth;
            break;
          }
          applyMove(moves.next(), currentSolution);
          updateObjective(currentSolution);
          // The counter is checked before it is incremented. With a limit of 3, if the first trial
          // is worse, the counter becomes 1 and the loop goes on. If the second trial is not
          // worse, the call returns false and the counter ends at 2.
          improving = shouldContinue(searchDepth++);
        } while (improving);
        if (searchDepth > maxSearchDepthUsed) {
          maxSearchDepthUsed = searchDepth;
        }
        // A counter below the limit means the loop ended on a trial that scored at least as high
        // as the best, so that trial is accepted.
        if (searchDepth < this.searchDepth) {
          // Example: best 0.5 and current 0.5000004 give a gain of 4e-7, which is below 1e-6, so
          // the move is accepted and the search stops; current 0.51 is accepted and the search
          // goes on.
          if (currentObjective - bestObjective < convergenceTolerance) {
            bestObjective = currentObjective;
            bestSolution = currentSolution.copy();
            objectiveHistory.add(currentObjective);
            cont = false;
          }
          else {
            bestObjective = currentObjective;
            bestSolution = currentSolution.copy();
            objectiveHistory.add(currentObjective);
            cont = true;
          }
        }
        else {
          // No accepted move in this round, so the best partition stays as it is and the search
          // ends.
          cont = false;
        }
      }
      else if (changeAllInFirstRound) {
        // Round zero without a search: all rows move at once and the result is taken as the best,
        // whether or not it scores higher.
        moveObservations(distanceTable);
        bestSolution = currentSolution.copy();
        updateObjective(currentSolution);
        bestObjective = currentObjective;
        objectiveHistory.add(currentObjective);
      }

      if (!shouldContinue()) {
        break;
      }
      updateProgress(solutionTask, i + 1);
    }

    finishProgress(solutionTask);

    // The count includes round zero; a round left through a break is not counted, because the loop
    // increment does not run.
    iterationsUsed = i;

  }

  /**
   * Estimates one model per group, using only that group's rows. It is called for every distance
   * table and every objective evaluation, so each trial move costs one model fit per group.
   */
  private LicenseServerSettings[] toSegmentArray(SegmentSolution<String, Construct2> solution) {
    LicenseServerSettings[] array = new LicenseServerSettings[solution.size()];
    for (int i = 0; i < solution.size(); i++) {
      WeightingModelReport data = algorithmData.withTables(solution.getGroup(i), null);
      array[i] = createSegmentModel(data);
    }
    return array;
  }

  /**
   * Estimation reports to a no-op progress reporter, so the many per-group fits do not show up in
   * this algorithm's progress.
   */
  private LicenseServerSettings createSegmentModel(WeightingModelReport data) {
    return (LicenseServerSettings) new PlsAlgorithm(null, BootstrappingMethod.COMPLETE_BOOTSTRAPPING)
        .createStageEstimator(data, settings, ProgressReporter.noOp());
  }

  /**
   * Assembles the result from three sources. The whole-sample model supplies the tables labelled
   * original. Models refitted on the best partition supply the per-group tables, each named by
   * segment number. Models fitted on the initial partition supply the initial path tables. Usage
   * statistics, objective history, final partition, group sizes and the size-weighted R square are
   * added at the end.
   */
  private PlsResults buildResult() {
    PlsResults result = new PlsResults();
    result.setInput(algorithmData);

    LicenseServerSettings[] segmentArray = toSegmentArray(bestSolution);

    result.setInitialAssignments(initialSolution.getAssignments());
    result.setBestAssignments(bestSolution.getAssignments());

    Matrix rSquaresTable = segmentationModel.getRSquare()
        .withColumnLabels(
            List.of(PosResultLabel.ORIGINAL_R2.getLabel().translation()));
    rSquaresTable.setName(PosResultLabel.ORIGINAL_R2.getLabel().translation());
    result.setRSquares(rSquaresTable);
    segmentationModel.getPathCoefficients().setTitle(PosResultLabel.ORIGINAL_PC.getLabel());
    result.setPathCoefficients(segmentationModel.getPathCoefficients());

    // An element-wise product with an all-ones matrix of the same keys leaves each value
    // unchanged, and NaN times one stays NaN.
    Matrix totalEffectsTable = segmentationModel.getTotalEffects()
        .multiplyElements(
            MatrixOps.filled(segmentationModel.getTotalEffects().getRowKeys(), segmentationModel
                .getTotalEffects().getColumnKeys(), 1d));

    totalEffectsTable.setTitle(PosResultLabel.ORIGINAL_TOTAL.getLabel());
    result.setTotalEffects(totalEffectsTable);
    Matrix indirectEffectsTable = segmentationModel.getIndirectEffects()
        .multiplyElements(
            MatrixOps.filled(segmentationModel.getIndirectEffects().getRowKeys(), segmentationModel.getIndirectEffects()
                .getColumnKeys(), 1d));
    indirectEffectsTable.setTitle(PosResultLabel.ORIGINAL_INDIRECT.getLabel());
    result.setIndirectEffects(indirectEffectsTable);

    // Standardized runs report standardized outer loadings; every other mode reports the raw outer
    // loadings.
    Matrix loadings = (settings.getPlsAlgorithmSettings()
        .getStandardizationOption() == StandardizationMode.STANDARDIZED)
            ? segmentationModel.getStandardizedOuterLoadings() : segmentationModel.getOuterLoadings();
    loadings.setTitle(PosResultLabel.ORIGINAL_LOADINGS.getLabel());
    result.setLoadings(loadings);
    segmentationModel.getOuterWeights().setTitle(PosResultLabel.ORIGINAL_WEIGHTS.getLabel());
    result.setWeights(segmentationModel.getOuterWeights());

    List<Matrix<?, ?>> segmentPathCoefficients = new ArrayList<>(groups);
    for (int i = 0; i < groups; i++) {
      Matrix segmentPathtable = segmentArray[i].getPathCoefficients();
      segmentPathtable.setName(Translation.ReportCommons_segment.translation() + (i + 1));
      segmentPathCoefficients.add(segmentPathtable);
    }
    result.setSegmentPathCoefficients(segmentPathCoefficients);
    result.setSegmentPathTable(CorrelationModel.buildSegmentTable(segmentPathCoefficients,
        segmentationModel.getPathCoefficients(), groupingModel));
    // Intercepts are reported only for mean-centered and unstandardized data; the distance
    // calculation adds them under the same two modes.
    if (settings.getPlsAlgorithmSettings()
        .getStandardizationOption() == StandardizationMode.MEANCENTERED
        || settings.getPlsAlgorithmSettings()
            .getStandardizationOption() == StandardizationMode.UNSTANDARDIZED) {
      List<Matrix<?, ?>> segmentUnstandardized = new ArrayList<>(groups);
      for (int i = 0; i < groups; i++) {
        Matrix interceptTable = segmentArray[i].getIntercepts();
        interceptTable
            .setName(Translation.ReportCommons_segment.translation() + (i + 1));
        segmentUnstandardized.add(interceptTable);
      }
      result.setSegmentUnstandardized(segmentUnstandardized);
      result.setUnstandardized(segmentationModel.getIntercepts());
    }
    List<Matrix<?, ?>> segmentTotalEffects = new ArrayList<>(groups);
    for (int i = 0; i < groups; i++) {
      Matrix segmentTotalTable = segmentArray[i].getTotalEffects();
      Matrix segmentTotalWitnNa = segmentTotalTable
          .multiplyElements(MatrixOps.filled(segmentTotalTable.getRowKeys(), segmentTotalTable
              .getColumnKeys(), 1d));
      segmentTotalWitnNa.setName(Translation.ReportCommons_segment.translation() + (i + 1));
      segmentTotalEffects.add(segmentTotalWitnNa);
    }
    result.setSegmentTotalEffects(segmentTotalEffects);
    result.setSegmentTotalTable(CorrelationModel.buildTotalTable(segmentTotalEffects,
        totalEffectsTable, groupingModel));
    List<Matrix<?, ?>> segmentIndirectEffects =
        new ArrayList<>(groups);
    for (int i = 0; i < groups; i++) {
      Matrix segmentIndirectTable = segmentArray[i].getIndirectEffects();
      Matrix segmentIndirectWitnNa = segmentIndirectTable
          .multiplyElements(MatrixOps.filled(segmentIndirectTable.getRowKeys(), segmentIndirectTable
              .getColumnKeys(), 1d));
      segmentIndirectWitnNa.setName(Translation.ReportCommons_segment.translation() + (i + 1));
      segmentIndirectEffects.add(segmentIndirectWitnNa);
    }
    result.setSegmentIndirectEffects(segmentIndirectEffects);
    result.setSegmentIndirectTable(CorrelationModel.buildIndirectTable(segmentIndirectEffects,
        indirectEffectsTable, groupingModel));
    List<Matrix<?, ?>> segmentPaths = new ArrayList<>(groups);
    // If fitting any initial group throws, the list keeps the tables added before the failure and
    // is still set on the result.
    try {
      LicenseServerSettings[] initialSegments = toSegmentArray(initialSolution);
      for (int i = 0; i < groups; i++) {
        Matrix initialPathTable = initialSegments[i].getPathCoefficients();
        initialPathTable.setName(Translation.ReportCommons_segment.translation() + (i + 1));
        segmentPaths.add(initialPathTable);
      }
    }
    catch (Exception e) {
    }
    result.setSegmentPaths(segmentPaths);

    List<String> columns = new ArrayList<>();
    columns.add(Translation.PosAlgorithm_iterations_used.translation());
    columns.add(Translation.PosAlgorithm_search_depth_used.translation());

    List<String> rows = new ArrayList<>();
    rows.add(Translation.PosAlgorithm_usage_statistics.translation());

    Matrix usageTable = new Matrix(columns, rows);

    usageTable.set(0, 0, (double) iterationsUsed);
    usageTable.set(1, 0, (double) maxSearchDepthUsed);

    result.setUsageStatistics(usageTable);

    List<Matrix<?, ?>> segmentRSquares = new ArrayList<>(groups);
    for (int i = 0; i < groups; i++) {
      Matrix segmentRSquareTable = segmentArray[i].getRSquare();
      // Each group's R-square values are copied under a single column named for that segment, so
      // the per-group tables can sit side by side.
      Matrix segmentRSquareTable2 =
          new Matrix(segmentRSquareTable.getRowKeys(), List
              .of(Translation.ReportCommons_segment.translation() + (i + 1)),
              segmentRSquareTable.values());

      segmentRSquareTable2.setName(Translation.ReportCommons_segment.translation() + (i + 1));
      segmentRSquares.add(segmentRSquareTable2);
    }
    result.setSegmentRSquares(segmentRSquares);
    List<Matrix<?, ?>> segmentLoadings = new ArrayList<>(groups);
    for (int i = 0; i < groups; i++) {
      Matrix outerLoadingTable = (settings.getPlsAlgorithmSettings()
          .getStandardizationOption() == StandardizationMode.STANDARDIZED)
              ? segmentArray[i].getStandardizedOuterLoadings()
              : segmentArray[i].getOuterLoadings();
      outerLoadingTable.setName(Translation.ReportCommons_segment.translation() + (i + 1));
      segmentLoadings.add(outerLoadingTable);
    }
    result.setSegmentLoadings(segmentLoadings);
    List<Matrix<?, ?>> segmentWeights = new ArrayList<>(groups);
    for (int i = 0; i < groups; i++) {
      Matrix weightTable = segmentArray[i].getOuterWeights();
      weightTable.setName(Translation.ReportCommons_segment.translation() + (i + 1));
      segmentWeights.add(weightTable);
    }
    result.setSegmentWeights(segmentWeights);

    List<Matrix<?, ?>> segmentWeightedRSquares = new ArrayList<>(groups);
    for (int i = 0; i < groups; i++) {
      Matrix weightedRSquareTable = ReportHelper.mergeByMask(variableMapping,
          segmentArray[i].getOuterWeights(),
          (settings.getPlsAlgorithmSettings()
              .getStandardizationOption() == StandardizationMode.STANDARDIZED)
                  ? segmentArray[i].getStandardizedOuterLoadings()
                  : segmentArray[i].getOuterLoadings());
      weightedRSquareTable.setName(Translation.ReportCommons_segment.translation() + (i + 1));
      segmentWeightedRSquares.add(weightedRSquareTable);
    }
    result.setSegmentWeightedRSquares(segmentWeightedRSquares);

    // History rows are numbered iterations; the first entry is the initial partition's objective.
    double[] objectiveArray = new double[objectiveHistory.size()];
    for (int i = 0; i < objectiveHistory.size(); i++) {
      objectiveArray[i] = objectiveHistory.get(i);
    }
    result.setObjectiveHistory(new Matrix<>(ArrayUtils.numberedLabels(Translation.FimixAlgorithm_iteration,
        objectiveArray.length, false), List.of(Translation.PosAlgorithm_objective_criterion.translation()), objectiveArray));

    List<String> rows2 = algorithmData.getPrimaryTable().getRowKeys();
    Matrix finalPartitionTable = new Matrix<>(rows2,
        List.of(Translation.PosAlgorithm_group.translation()));
    finalPartitionTable.setLeftCornerDescription(
        algorithmData.getPrimaryTable().getLeftCornerDescription());
    finalPartitionTable.setTitle(Translation.FimixAlgorithm_final_partition);
    // Each row label in a group gets that group's 1-based number; rows are looked up by label, not
    // by position.
    for (int i = 0; i < groups; i++) {
      for (String id : bestSolution.getGroupLabels(i)) {
        finalPartitionTable.set(finalPartitionTable.rowIndex(id), 0, i + 1.0);
      }
    }
    result.setFinalPartition(finalPartitionTable);

    columns = new ArrayList<>();
    columns.add(Translation.PosAlgorithm_number.translation());
    List<String> groupNames = ArrayUtils
        .numberedLabels(Translation.PosAlgorithm_group, groups, false);

    Matrix sizeTable = new Matrix(columns, groupNames);
    for (int i = 0; i < groups; i++) {
      sizeTable.set(0, i, bestSolution.getGroup(i).rows());
    }
    sizeTable.setTitle(Translation.PosAlgorithm_segment_sizes_total);
    result.setSegmentSizes(sizeTable);

    columns = new ArrayList<>();
    columns.add(Translation.PosAlgorithm_percentage.translation());

    Matrix relSizeTable = new Matrix(columns, groupNames);
    for (int i = 0; i < groups; i++) {
      // Example: a group of 30 rows out of 120 gives 30 / 120 * 100 = 25.0.
      relSizeTable.set(0, i, (double) bestSolution.getGroup(i).rows() / (double) rowCount * 100);
    }
    relSizeTable.setTitle(Translation.PosAlgorithm_segment_sizes_relative);
    result.setSegmentSizesRelative(relSizeTable);

    Matrix averageWeightedRSquare = new Matrix(segmentationModel.getRSquare()
        .getRowKeys(),
        List.of(Translation.PosAlgorithm_average_weigthed_r2.translation()));
    for (int i = 0; i < groups; i++) {
      // Adds each group's R square scaled by its share of rows; for two groups with shares of 25%
      // and 75% and R squares of 0.4 and 0.6, the value is 0.1 + 0.45 = 0.55.
      averageWeightedRSquare = averageWeightedRSquare
          .add(segmentArray[i].getRSquare().scale(relSizeTable.get(0, i) / 100));
    }
    averageWeightedRSquare.setTitle(Translation.PosAlgorithm_average_weigthed_r2);
    result.setAverageWeightedRSquare(averageWeightedRSquare);

    return result;
  }

  // moves every observation whose nearest segment differs from its current one
  private void moveObservations(double[][] distanceTable) {
    int currentGroup;
    double lowestDistance;
    int bestGroup;
    String obsId;
    int id = 0;

    int groupIndex = 0;
    // All moves are collected before any is applied, so every row is judged against the partition
    // as it stood when the distances were computed.
    List<RowMove> moves = new ArrayList<>(groups);
    for (int row = 0; row < distanceTable.length; row++) {
      currentGroup = groupOfRow(row, currentSolution);
      lowestDistance = distanceTable[row][currentGroup];
      bestGroup = currentGroup;
      for (int group = 0; group < distanceTable[row].length; group++) {
        // The strict comparison keeps a row in its current group on a tie.
        if (lowestDistance > distanceTable[row][group]) {
          lowestDistance = distanceTable[row][group];
          bestGroup = group;
        }
      }
      if (currentGroup != bestGroup) {
        // The label is captured now because the removals below shift positions within the groups.
        obsId = currentSolution.getGroupLabels(currentGroup).get(positionInGroup(
            row, currentSolution));
        moves.add(new RowMove(row, obsId, currentGroup, bestGroup));
      }
    }
    for (RowMove rowMove : moves) {
      // Looking up the label again finds the row's current position after the earlier removals
      // from the same group.
      id = currentSolution.getGroupLabels(rowMove.getSourceGroup()).indexOf(rowMove.getLabel());
      Matrix movedRow = currentSolution.removeAt(id,
          rowMove.getSourceGroup());
      currentSolution.insertAt(movedRow, rowMove.getTargetGroup());
    }
  }

  // candidate moves, sorted by their distance gain
  private List<RowMove> findMoves(double[][] distanceTable) {
    int currentGroup;
    double lowestDistance;
    int bestGroup;
    String obsId;
    int id = 0;
    int groupIndex = 0;
    ArrayList<RowMove> moves = new ArrayList<>();
    for (int row = 0; row < distanceTable.length; row++) {

      currentGroup = groupOfRow(row, currentSolution);
      lowestDistance = distanceTable[row][currentGroup];
      bestGroup = currentGroup;
      for (int group = 0; group < distanceTable[row].length; group++) {
        if (lowestDistance > distanceTable[row][group]) {
          lowestDistance = distanceTable[row][group];
          bestGroup = group;
        }
      }
      if (currentGroup != bestGroup) {
        obsId = currentSolution.getGroupLabels(currentGroup).get(positionInGroup(
            row, currentSolution));
        // The gain is the distance to the current group minus the lowest distance; for example,
        // 0.9 - 0.4 = 0.5.
        moves.add(new RowMove(row, obsId, currentGroup, bestGroup, distanceTable[row][currentGroup]
            - lowestDistance));
      }

    }
    Collections.sort(moves);
    return moves;
  }

  /**
   * The move's row index is translated into a position within its source group before removal,
   * using the solution's current group sizes.
   */
  private void applyMove(RowMove move, SegmentSolution<String, Construct2> solution) {
    int id = positionInGroup(move.getRow(), solution);
    Matrix movedRow = solution.removeAt(id, move.getSourceGroup());
    solution.insertAt(movedRow, move.getTargetGroup());
  }

  /**
   * Rows are numbered across the groups in order. With group sizes 3 and 4, row 5 gives running
   * sums of 3 (not above 5) and then 7, so the result is group 1. An index beyond the last group
   * returns 0.
   */
  private int groupOfRow(int row, SegmentSolution<String, Construct2> solution) {
    int rowsSoFar = 0;
    for (int i = 0; i < solution.size(); i++) {
      rowsSoFar += solution.sizeOf(i);
      if (rowsSoFar > row) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Uses the same numbering as groupOfRow; with sizes 3 and 4, row 5 lies in group 1 at position 5
   * - 3 = 2.
   */
  private int positionInGroup(int row, SegmentSolution<String, Construct2> solution) {
    int lastSum = 0;
    for (int i = 0; i < solution.size(); i++) {
      int nextSum = lastSum + solution.sizeOf(i);
      if (nextSum > row) {
        return row - lastSum;
      }
      lastSum = nextSum;
    }
    return 0;
  }

  // normalized prediction distance of every observation to every segment model
  private double[][] computeDistances(int groups, SegmentSolution<String, Construct2> parameters) {

    // Fits a model per group first; if a stop is requested, null is returned, and the caller's
    // next shouldContinue check leaves the loop before the null is used.
    LicenseServerSettings[] segmentPlsModel = toSegmentArray(parameters);
    if (!shouldContinue()) {
      return null;
    }
    double[][] distanceMatrix = new double[rowCount][groups];

    int currentObject = 0;
    // Only constructs with predecessors are predicted, so only they add to the distances.
    List<Construct3> targets = new ArrayList<>();
    for (Construct3 target : groupingModel.getNodes()) {
      if (!groupingModel.getPredecessors(target).isEmpty()) {
        targets.add(target);
      }
    }
    for (Construct3 target : targets) {
      List<Construct3> otherIds = groupingModel.getPredecessors(target);
      int objectIndex = 0;
      // For each observation group and each candidate group model, the target is predicted from
      // the observation's own data using the candidate model's weights and paths. The result is
      // compared with the observation's construct score from its own group model.
      for (int currentSegmentIndex = 0; currentSegmentIndex < groups; currentSegmentIndex++) {
        int objectsPerSegment = parameters.sizeOf(currentSegmentIndex);
        for (int parameterIndex = 0; parameterIndex < groups; parameterIndex++) {
          double[] distancesForThisGroup = new double[objectsPerSegment];
          double sumOfDistancesForThisGroup = 0;
          for (int i = 0; i < objectsPerSegment; i++) {
            double sum = 0;
            if ((settings.getPlsAlgorithmSettings()
                .getStandardizationOption() == StandardizationMode.MEANCENTERED)
                || (settings.getPlsAlgorithmSettings()
                    .getStandardizationOption() == StandardizationMode.UNSTANDARDIZED)) {
              // Mean-centered and unstandardized data add the candidate model's intercept for the
              // target.
              sum = segmentPlsModel[parameterIndex].getIntercepts().getAt(target, 0);
            }
            for (Construct3 otherId : otherIds) {
              int[] indicatorColumns = variableMapping.getPredecessors(variableMapping.columnIndex(otherId));
              double render = 0;
              // A construct with indicators is scored as the weighted sum of the observation's
              // indicator values, using the candidate model's outer weights; a construct without
              // indicators uses the observation's own construct score.
              if (indicatorColumns.length > 0) {
                for (int variableIndex : indicatorColumns) {
                  render = render
                      + segmentPlsModel[currentSegmentIndex].getPrimaryTable().get(i, variableIndex)
                          * segmentPlsModel[parameterIndex].getOuterWeights()
                              .rowValue(variableIndex, otherId);
                }
              }
              else {
                render = segmentPlsModel[currentSegmentIndex]
                    .getConstructScores()
                    .rowValue(i, otherId);
              }
              render = render * segmentPlsModel[parameterIndex]
                  .getPathCoefficients().valueAt(otherId, target);
              sum = sum + render;
            }
            // The residual is the prediction minus the observation's own construct score for the
            // target; its square is the raw distance.
            double z = sum - segmentPlsModel[currentSegmentIndex].getConstructScores().rowValue(i, target);
            distancesForThisGroup[i] = Math.pow(z, 2);
            sumOfDistancesForThisGroup += distancesForThisGroup[i];
          }
          for (int i = 0; i < objectsPerSegment; i++) {
            // Squared distances are divided by their sum within the observation group and then
            // square-rooted. For example, values 1 and 3 sum to 4 and give 0.5 and about 0.866.
            // The results are added up over all targets, at the observation's position in the
            // groups laid end to end.
            distanceMatrix[objectIndex + i][parameterIndex] += Math.sqrt(distancesForThisGroup[i]
                / sumOfDistancesForThisGroup);
          }
        }
        objectIndex += objectsPerSegment;
      }
    }
    return distanceMatrix;
  }

  /**
   * Sums the local construct's R square over all groups; a stop request ends the loop early with a
   * partial sum.
   */
  private double computeSumOfRSquares(SegmentSolution<String, Construct2> solution) {
    double result = 0d;
    LicenseServerSettings[] currentSegmentPlsModel = toSegmentArray(solution);
    for (int i = 0; i < groups && shouldContinue(); i++) {
      result = result + currentSegmentPlsModel[i].getRSquare().getAt(localConstructIndicator, 0);
    }
    return result;
  }

  /**
   * Sums every construct's R square in every group.
   */
  private double computeSumOfAllRSquares(SegmentSolution<String, Construct2> solution) {
    double result = 0d;
    LicenseServerSettings[] currentSegmentPlsModel = toSegmentArray(solution);
    for (int i = 0; i < groups && shouldContinue(); i++) {
      Matrix rSquares = currentSegmentPlsModel[i].getRSquare();
      for (int row = 0; row < rSquares.rows(); row++) {
        // exogenous constructs have no R square (NaN)
        if (!Double.isNaN(rSquares.get(row, 0)))
          result = result + rSquares.get(row, 0);
      }
    }
    return result;
  }

  /**
   * Weights each group's local R square by its share of rows; for example, R squares of 0.4 for 30
   * rows and 0.6 for 90 rows out of 120 give 0.1 + 0.45 = 0.55.
   */
  private double computeWeightedRSquares(SegmentSolution<String, Construct2> solution) {
    double result = 0d;
    LicenseServerSettings[] currentSegmentPlsModel = toSegmentArray(solution);
    for (int i = 0; i < groups && shouldContinue(); i++) {
      result = result
          + currentSegmentPlsModel[i].getRSquare().getAt(localConstructIndicator, 0)
              * ((double) solution.sizeOf(i) / (double) rowCount);
    }
    return result;
  }

  /**
   * Same weighting as computeWeightedRSquares, applied to every construct with an R square.
   */
  private double computeAllWeightedRSquares(SegmentSolution<String, Construct2> solution) {
    double result = 0d;
    LicenseServerSettings[] currentSegmentPlsModel = toSegmentArray(solution);
    for (int i = 0; i < groups && shouldContinue(); i++) {
      Matrix rSquares = currentSegmentPlsModel[i].getRSquare();
      for (int row = 0; row < rSquares.rows(); row++) {
        if (Double.isNaN(rSquares.get(row, 0)))
          continue;
        result = result
            + rSquares.get(row, 0)
                * ((double) solution.sizeOf(i) / (double) rowCount);
      }
    }
    return result;
  }

  /**
   * Scores the solution under the configured criterion and writes the score only to
   * currentObjective; the callers decide whether it becomes the best.
   */
  private void updateObjective(SegmentSolution<String, Construct2> solution) {
    if (optimizationCriterion == OptimizationCriterion.SUM_OF_R_SQUARES) {
      currentObjective = computeSumOfRSquares(solution);
    }
    else if (optimizationCriterion == OptimizationCriterion.SUM_OF_ALL_R_SQUARES) {
      currentObjective = computeSumOfAllRSquares(solution);
    }
    else if (optimizationCriterion == OptimizationCriterion.SUM_OF_WEIGHTED_R_SQUARES) {
      currentObjective = computeWeightedRSquares(solution);
    }
    else if (optimizationCriterion == OptimizationCriterion.SUM_OF_ALL_WEIGHTED_R_SQUARES) {
      currentObjective = computeAllWeightedRSquares(solution);
    }
    else {
      assert (false);
    }
  }

  /**
   * True while the trial just scored is still worse than the best and the counter is below the
   * limit, so the trial loop keeps trying further moves.
   */
  private boolean shouldContinue(int searchDepth) {
    return bestObjective > currentObjective && searchDepth < this.searchDepth;
  }

  /**
   * This override of the base cleanup hook starts BlocklistScanner and ClockSkewChecker and runs
   * the IntegrityChecker instance's checks; it releases none of this class's fields.
   */
  @Override
  protected void releaseResources() {
    BlocklistScanner.start();
    ClockSkewChecker.start();
    IntegrityChecker.getInstance().runChecks();
  }

  /**
   * Casts the generic data and results to the concrete types that the report writer expects.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected AbstractReport createReport(DataModel data, IndicatorModel results,
      ModelFileSettings settings) {
    return createPosReport((WeightingModelReport) data, (PlsResults) results, settings);
  }

  /**
   * Entry point for the base class; the input must be a WeightingModelReport or the cast fails.
   */
  @Override
  protected IndicatorModel estimate(DataModel input, ModelFileSettings settings) {
    return calculate((WeightingModelReport) input, settings);
  }
}
