/*
 * Estimates how well a PLS path model predicts unseen cases, using repeated k-fold
 * cross-validation, and compares it with a linear-model benchmark and an indicator-average
 * benchmark. crossValidate first reads folds and repetitions. prepare then splits constructs into
 * exogenous (no predecessors) and endogenous and builds a PlsPredictionCalculator. Each repetition
 * reorders the rows with its own seed, and each fold fits a fresh PLS stage estimator on the rows
 * outside that fold. Per-fold predictions and errors are appended row-wise into shared fields,
 * which prepare resets to null before every run. createResult reads those fields after the loop to
 * build the metric tables and the two loss comparisons with t and p values.
 */
package com.solrirel.floatinglicense3;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.predict.PredictSettings;
import com.solrirel.api.settings.pls.StandardizationMode;
import com.solrirel.core.MeanCalculator;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.RandomSampler;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.integrity6.WeightingModelReport;
import com.solrirel.jarverify.LicenseServerSettings;
import com.solrirel.jarverify.PlsAlgorithm;
import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.DataModel;
import com.solrirel.license6.IndicatorModel;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.license4.Assertions;
import com.solrirel.common.ProgressReporter;
import com.solrirel.licensing9.Translation;
import com.solrirel.math.core.ModelMatrices;
import com.solrirel.report.pls.algorithms.predict.PredictReport;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

/**
 * Run state lives in fields that each call to crossValidate overwrites, so two concurrent runs on
 * one instance would mix their accumulated rows.
 */
public class PlsCrossValidation extends AbstractAlgorithm {

    /**
     * Both come from the predict settings and are asserted positive; folds also drives the
     * row-modulo split in trainingSubset and testSubset.
     */
    private int folds, repetitions;
    /**
     * Row count of the primary table, taken once in prepare; it bounds the sampled and split row
     * indices and serves as n in the t-test standard error and degrees of freedom.
     */
    private int rowCount;
    private ModelFileSettings settings;
    private LoadingMatrix<Construct2, Construct3> constructIndicatorMap;
    /**
     * True for unstandardized or mean-centered data; handed to the calculator in prepare.
     */
    private boolean centered;
    /**
     * Filled by classifyConstructs in node order; buildConstructMetrics reads column i of the
     * construct matrices as endogenousConstructs.get(i).
     */
    private List<Construct3> exogenousConstructs;
    private List<Construct3> endogenousConstructs;
    /**
     * Indicators of each construct list, concatenated construct by construct in list order.
     */
    private List<Construct2> exogenousIndicators;
    private List<Construct2> endogenousIndicators;
    /**
     * These accumulators start as null and grow by one block of rows per fold through appendRows,
     * with blocks ordered by repetition, then fold.
     */
    private Matrix<String, Construct2> plsPredictions;
    private Matrix<String, Construct2> plsErrors;
    private Matrix<String, Construct3> plsConstructPredictions;
    private Matrix<String, Construct3> plsConstructErrors;
    /**
     * Baselines from the calculator; their mean square is the Q2 denominator in
     * buildConstructMetrics.
     */
    private Matrix<String, Construct3> constructBaselines;
    private Matrix<String, Construct2> lmPredictions;
    /**
     * Unlike the other accumulators, this one is summed across folds with add rather than
     * appended, so it holds the sum of every per-fold weight matrix.
     */
    private Matrix<String, Construct2> lmWeights;
    private Matrix<String, Construct2> lmErrors;
    /**
     * Holds what indicatorAverageErrors returns for each fold, appended row-wise; createResult
     * passes it on as the IA errors, and the metrics treat it as errors.
     */
    private Matrix<String, Construct2> iaPredictions;
    /**
     * Rebuilt in prepare for each run, because it depends on the construct and indicator lists.
     */
    private PlsPredictionCalculator calculator;

    public PlsCrossValidation() {
        super(AlgorithmType.PREDICT);
    }

    /**
     * Wraps the model, result and settings in a PredictReport; the generic override further down
     * casts its arguments to reach this method.
     */
    protected AbstractReport<WeightingModelReport, ComparisonResult> createReport(WeightingModelReport model, ComparisonResult result, ModelFileSettings settings) {
        return new PredictReport(context, model, result, settings);
    }

    /**
     * Runs K-Fold Cross Validation
     */
    public ComparisonResult crossValidate(WeightingModelReport model, ModelFileSettings settings) {
        // These checks run only when assertions are enabled; otherwise a null argument fails
        // later, where it is first dereferenced.
        assert model != null : "algorithmData!=null";
        assert settings != null : "settings!=null";

        // Must be stored before readPredictSettings and prepare, which both read it.
        this.settings = settings;

        readPredictSettings();
        prepare(model);

        // The progress total is one step per fold per repetition; with folds = 10 and repetitions
        // = 2 it is 20.
        UniqueIdHolder progressId = startProgress(folds * repetitions, Translation.Predict_Calculating_nfold_predictive_cross_validation.withParameters(folds, repetitions));
        // Draws one seed per repetition from the random source chosen by the configured seed type,
        // so each repetition reorders the rows differently.
        long[] seeds = model.getRandomSource(this.settings.getPredictSettings().getSeedType()).nextLongs(repetitions);
        for (int repetition = 0; repetition < repetitions; ++repetition) {
            // Sampled once per repetition, so all folds of that repetition split the same ordering
            // and each row position lands in exactly one test fold.
            Matrix sampled = sampleRows(model.getPrimaryTable(), seeds[repetition]);
            for (int fold = 0; fold < folds; ++fold) {
                // Checked before every fold; after cancellation the loops still run to their end
                // but do no work and report no progress.
                if (shouldContinue()) {
                    evaluateFold(fold, sampled, model);
                    // Reports completed folds overall: with folds = 10, the fourth fold of the
                    // second repetition (repetition 1, fold 3) reports 1 * 10 + 3 + 1 = 14.
                    updateProgress(progressId, repetition * folds + fold + 1);
                }
            }
        }
        finishProgress(progressId);

        //Successful termination?
        ComparisonResult result = null;
        // Re-checked so a cancelled run returns null instead of building tables from partial
        // accumulators; callers must handle a null result.
        if (shouldContinue()) {
            result = createResult();
        }

        return result;
    }

    /**
     * Must run before any fold, because evaluateFold tests the accumulators for null to decide
     * between starting them and appending to them.
     */
    private void prepare(WeightingModelReport model) {
        //Is this model centered?
        centered = this.settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.UNSTANDARDIZED | this.settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationMode.MEANCENTERED;
        //Get number of rows
        this.rowCount = model.getPrimaryTable().rows();

        //Extract constructIndicatorMap and construct table
        constructIndicatorMap = model.getConstructIndicatorMap();
        // Its nodes and predecessor lists decide which constructs count as exogenous.
        AdjacencyMatrix<Construct3> constructTable = model.getConstructTable();
        exogenousConstructs = new ArrayList<>();
        endogenousConstructs = new ArrayList<>();

        // Must precede the two indicator lists below, which read the construct lists it fills.
        classifyConstructs(constructTable);

        //Extract all indicators belonging to exogenous Constructs
        exogenousIndicators = indicatorsOfConstructs(exogenousConstructs, constructIndicatorMap);

        //And endogenous indicators
        endogenousIndicators = indicatorsOfConstructs(endogenousConstructs, constructIndicatorMap);

        // Cleared so a second run on the same instance starts new accumulators instead of
        // appending to the previous run's rows.
        this.plsPredictions = null;
        this.plsErrors = null;
        this.plsConstructPredictions = null;
        this.plsConstructErrors = null;
        this.constructBaselines = null;
        this.lmPredictions = null;
        this.lmWeights = null;
        this.lmErrors = null;
        this.iaPredictions = null;

        // Created last because it needs the endogenous constructs and both indicator lists built
        // above.
        this.calculator = new PlsPredictionCalculator(centered, endogenousConstructs, exogenousIndicators, endogenousIndicators, this.context);
    }

    /**
     * Returns data restricted to the indices RandomSampler.distinctSample yields for this seed
     * over 0 to rowCount, in that order; the range comes from rowCount rather than from data, so
     * data must have that many rows.
     */
    private Matrix<String, Construct2> sampleRows(Matrix<String, Construct2> data, long seed) {

        //Get new array of rows to keep
        int[] rowsToKeep = RandomSampler.distinctSample(seed, 0, rowCount);
        return data.selectRows(rowsToKeep);

    }

    /**
     * Reads folds and repetitions from the predict settings.
     */
    private void readPredictSettings() {
        PredictSettings predictSettings = this.settings.getPredictSettings();
        Assertions.assertNotNull(predictSettings);

        //Set folds and repetitions
        folds = predictSettings.getFolds();
        repetitions = predictSettings.getRepetitions();

        // Enforced only with assertions enabled; with folds = 0, the row % folds in the subset
        // methods would throw ArithmeticException.
        assert folds > 0;
        assert repetitions > 0;
    }

    /**
     * Needs at least one completed fold, since every metric builder reads columns of the
     * accumulated matrices.
     */
    private ComparisonResult createResult() {
        ComparisonResult result = new ComparisonResult();
        result.setFolds(folds);
        result.setConstructIndicatorMap(constructIndicatorMap);
        result.setIndicatorMetrics(buildIndicatorMetrics());
        result.setPlsErrors(plsErrors);
        result.setPlsPredictions(plsPredictions);
        // Each mean comes from columnMeans, one weighted mean per column of the accumulated
        // matrix.
        result.setPlsPredictionMeans(columnMeans(plsPredictions));
        result.setPlsErrorMeans(columnMeans(plsErrors));
        result.setConstructMetrics(buildConstructMetrics());
        result.setPlsConstructErrors(plsConstructErrors);
        result.setPlsConstructPredictions(plsConstructPredictions);
        result.setPlsConstructPredictionMeans(columnMeans(plsConstructPredictions));
        result.setPlsConstructErrorMeans(columnMeans(plsConstructErrors));
        // Both loss tables square the accumulated errors themselves; the error matrices set above
        // stay unsquared.
        result.setPlsVsIaLoss(buildPlsVsIaLoss());
        result.setPlsVsLmLoss(buildPlsVsLmLoss());
        result.setLmPredictions(lmPredictions);
        result.setLmWeights(lmWeights);
        result.setLmErrors(lmErrors);
        result.setIaErrors(iaPredictions);
        result.setPlsErrorDescriptives(ModelMatrices.summarize(plsErrors));
        result.setPlsPredictionDescriptives(ModelMatrices.summarize(plsPredictions));
        result.setPlsConstructErrorDescriptives(ModelMatrices.summarize(plsConstructErrors));
        result.setPlsConstructPredictionDescriptives(ModelMatrices.summarize(plsConstructPredictions));
        return result;
    }

    /**
     * Fits on the sampled rows outside this fold, tests on the rows inside it, and adds the PLS,
     * LM and IA outcomes to the run accumulators.
     */
    private void evaluateFold(int fold, Matrix<String, Construct2> data, WeightingModelReport model) {
        Matrix<String, Construct2> trainData = trainingSubset(fold, data);
        Matrix<String, Construct2> testData = testSubset(fold, data);
        // The training model is built from trainData alone, so the estimator fitted below sees no
        // test rows.
        WeightingModelReport trainModel = model.withTables(trainData, null);
        // A fresh PlsAlgorithm estimator per fold with a no-op reporter, so fitting reports no
        // progress of its own; the cast requires createStageEstimator to return a
        // LicenseServerSettings.
        LicenseServerSettings stageEstimator = (LicenseServerSettings) (new PlsAlgorithm()).createStageEstimator(trainModel, settings, ProgressReporter.noOp());

        PlsPredictionCalculator.Prediction result = calculator.calculate(trainData, testData, stageEstimator);
        // The first fold starts the accumulators; each later fold appends its rows below them.
        if (plsPredictions == null) {
            plsPredictions = result.getPlsPredictions();
            plsErrors = result.getPlsErrors();
            plsConstructPredictions = result.getPlsConstructPredictions();
            plsConstructErrors = result.getPlsConstructErrors();
            constructBaselines = result.getConstructBaselines();
        } else {
            plsPredictions = plsPredictions.appendRows(result.getPlsPredictions());
            plsErrors = plsErrors.appendRows(result.getPlsErrors());
            plsConstructPredictions = plsConstructPredictions.appendRows(result.getPlsConstructPredictions());
            plsConstructErrors = plsConstructErrors.appendRows(result.getPlsConstructErrors());
            constructBaselines = constructBaselines.appendRows(result.getConstructBaselines());
        }
//PREDICT Linear Model
        // Each endogenous indicator is regressed on all exogenous indicators of the training rows.
        List<Matrix<String, Construct2>> linearModel = calculator.linearModel(trainData, testData);
        // The list's first three entries are read as predictions, errors and weights, in that
        // order.
        Matrix<String, Construct2> predictionSum = linearModel.get(0), errorSum = linearModel.get(1), weightSum = linearModel.get(2);
        if (lmPredictions == null) {
            lmPredictions = predictionSum;
            lmErrors = errorSum;
            lmWeights = weightSum;
        } else {
            lmPredictions = lmPredictions.appendRows(predictionSum);
            lmErrors = lmErrors.appendRows(errorSum);
            // With 5 folds and 2 repetitions this yields the sum of 10 weight matrices.
            lmWeights = lmWeights.add(weightSum);
        }

//PREDICT INDICATOR Average
// Errors of predicting each test value by the indicator's mean in the training data
        Matrix<String, Construct2> iaSum = calculator.indicatorAverageErrors(trainData, testData);
        if (iaPredictions == null) {
            iaPredictions = iaSum;
        } else {
            iaPredictions = iaPredictions.appendRows(iaSum);
        }

    }

    /**
     * Row position r belongs to fold r % folds: with folds = 3 and rowCount = 7, fold 1 trains on
     * rows 0, 2, 3, 5 and 6.
     */
    private Matrix<String, Construct2> trainingSubset(int fold, Matrix<String, Construct2> data) {
        return data.selectRows(IntStream.range(0, rowCount).filter(row -> row % folds != fold).toArray());
    }

    private Matrix<String, Construct2> testSubset(int fold,
            Matrix<String, Construct2> data) {
        // The complement of trainingSubset; with folds = 3 and rowCount = 7 the test folds are {0,
        // 3, 6}, {1, 4} and {2, 5}, so when rowCount is not a multiple of folds, the lower folds
        // get one extra test row.
        return data.selectRows(IntStream.range(0, rowCount).filter(row -> row % folds == fold).toArray());
    }

    /**
     * A construct with no predecessors in the table is exogenous and any other is endogenous; the
     * lists are only appended to, so prepare creates fresh ones first.
     */
    private void classifyConstructs(AdjacencyMatrix<Construct3> constructTable) {
        for (Construct3 construct : constructTable.getNodes()) {
            if (constructTable.getPredecessors(construct).size() == 0) {
                exogenousConstructs.add(construct);
            } else {
                endogenousConstructs.add(construct);
            }
        }
    }

    /**
     * Uses plain addAll, so an indicator returned for two constructs appears twice in the result.
     */
    private List<Construct2> indicatorsOfConstructs(List<Construct3> constructs, LoadingMatrix<Construct2, Construct3> constructIndicatorMap) {
        List<Construct2> list = new ArrayList<>();
        for (Construct3 construct : constructs) {
            list.addAll(constructIndicatorMap.indicatorsOf(construct));
        }
        return list;
    }

    /**
     * Creates the indicator metrics table.
     */
    private Matrix<Construct2, String> buildIndicatorMetrics() {
        // One row per endogenous indicator, with seven columns: Q2, then RMSE and MAE for PLS, LM
        // and IA, in that order.
        Matrix<Construct2, String> dx = new Matrix<>(endogenousIndicators,
                Arrays.asList(
                        Translation.Predict_Q2.translation(),
                        Translation.Predict_PLS.translation() + "_" + Translation.Predict_RMSE.translation(),
                        Translation.Predict_PLS.translation() + "_" + Translation.Predict_MAE.translation(),
                        Translation.Predict_LM.translation() + "_" + Translation.Predict_RMSE.translation(),
                        Translation.Predict_LM.translation() + "_" + Translation.Predict_MAE.translation(),
                        Translation.Predict_IA.translation() + "_" + Translation.Predict_RMSE.translation(),
                        Translation.Predict_IA.translation() + "_" + Translation.Predict_MAE.translation()
                ));
        dx.setTitle(Translation.ReportCommons_overview);

        // Column i of each accumulated error matrix is endogenous indicator i, so the columns
        // follow endogenousIndicators order.
        for (int i = 0; i < this.endogenousIndicators.size(); i++) {
            // The same index i is read from the PLS, IA and LM error matrices, so all three must
            // share the indicator column layout.
            final double[] plsRow = plsErrors.getColumn(i);
            final double plsSse = ScaleStatistics.meanSquare(plsRow, context);
            final double plsMae = ScaleStatistics.meanAbsolute(plsRow, context);

            final double[] iaRow = iaPredictions.getColumn(i);
            final double iaSse = ScaleStatistics.meanSquare(iaRow, context);
            final double iaMae = ScaleStatistics.meanAbsolute(iaRow, context);

            final double[] lmRow = lmErrors.getColumn(i);
            final double lmSse = ScaleStatistics.meanSquare(lmRow, context);
            final double lmMae = ScaleStatistics.meanAbsolute(lmRow, context);

            // (mean squared errors over all cases and repetitions, so their roots are the RMSEs)
            // Q2 compares PLS with the indicator average. With plsSse = 30 and iaSse = 40 it is
            // 0.25. It is positive only when PLS has the smaller sum of squares. With iaSse = 0 it
            // becomes infinite or NaN.
            dx.set(i, 0, 1 - (plsSse / iaSse)); //PLS Q2
            // The RMSE is the square root of the mean square: a mean square of 0.09 gives 0.3.
            dx.set(i, 1, Math.sqrt(plsSse)); //PLS RMSE
            dx.set(i, 2, plsMae); //PLS MAE

            dx.set(i, 3, Math.sqrt(lmSse)); //LM RMSE
            dx.set(i, 4, lmMae); //LM MAE

            dx.set(i, 5, Math.sqrt(iaSse)); //IA RMSE
            dx.set(i, 6, iaMae); //IA MAE

        }
        return dx;
    }

    /**
     * One row per endogenous construct, with Q2, RMSE and MAE of the PLS construct errors.
     */
    private Matrix<Construct3, String> buildConstructMetrics() {
        Matrix<Construct3, String> dx = new Matrix<>(this.endogenousConstructs,
                Arrays.asList(
                        Translation.Predict_Q2.translation(),
                        Translation.Predict_RMSE.translation(),
                        Translation.Predict_MAE.translation()
                ));
        dx.setTitle(Translation.Predict_PLS);

        for (int i = 0; i < this.endogenousConstructs.size(); i++) {
            final double[] row = this.plsConstructErrors.getColumn(i);
            final double sse = ScaleStatistics.meanSquare(row, context);
            final double mae = ScaleStatistics.meanAbsolute(row, context);
            // Divides the mean square of the construct errors by that of the baselines: 0.5 and
            // 2.0 give 1 - 0.25 = 0.75. A zero baseline mean square gives infinity or NaN.
            dx.set(i, 0, 1 - (sse / ScaleStatistics.meanSquare(this.constructBaselines.getColumn(i), context))); //Q2
            dx.set(i, 1, Math.sqrt(sse)); //RMSE
            dx.set(i, 2, mae); //MAE

        }
        return dx;
    }

    /**
     * Averages the prediction error of constructs for PLS and IA methods and
     * tests the null hypothesis that they are equal.
     */
    private Matrix<String, String> buildPlsVsIaLoss() {
        //Initialize table rows
        List<String> rowNames = new ArrayList<>(endogenousConstructs.stream().map(Construct3::getCaption).collect(Collectors.toList()));
        // The extra last row holds the overall comparison, so the table has
        // endogenousConstructs.size() + 1 rows.
        rowNames.add(Translation.Predict_overall.translation());

        Matrix<String, String> dx = new Matrix<>(rowNames,
                Arrays.asList(
                        Translation.Predict_PLS_loss.translation(),
                        Translation.Predict_IA_loss.translation(),
                        Translation.Predict_average_loss_difference.translation(),
                        Translation.Predict_t_value.translation(),
                        Translation.Predict_p_value.translation()
                ));

        //Exclude exogenous constructs
        for (int i = 0; i < endogenousConstructs.size(); i++) {
            Construct3 construct = endogenousConstructs.get(i);
            // The same caseSubsetMeans call on the squared PLS errors and the squared IA errors,
            // with this construct's indicators, produces two loss vectors of matching shape that
            // can be subtracted entry by entry.
            final double[] plsLoss = MeanCalculator.caseSubsetMeans(squares(this.plsErrors), construct, constructIndicatorMap.indicatorsOf(construct), context);
            final double[] iaLoss = MeanCalculator.caseSubsetMeans(squares(this.iaPredictions), construct, constructIndicatorMap.indicatorsOf(construct), context);
            // A positive entry means PLS lost more than the indicator average at that position.
            final double[] lossDiff = MeanCalculator.subtract(plsLoss, iaLoss);

            final double plsMean = ScaleStatistics.mean(plsLoss, context);
            final double iaMean = ScaleStatistics.mean(iaLoss, context);
            final double diffMean = ScaleStatistics.mean(lossDiff, context);
            // The t-value is |mean difference| / its standard error sqrt(variance / rowCount). With
            // a mean of 0.2, a variance of 4 and rowCount = 100, t = 0.2 / 0.2 = 1.0 with 99 degrees
            // of freedom. The abs keeps t non-negative. When all differences are equal, the variance
            // is 0 and t is infinite, or NaN if the mean is also 0.
            final double tValue = Math.abs(diffMean / Math.sqrt(ScaleStatistics.weightedVariance(lossDiff, diffMean, context) / rowCount));
            final double pValue = ScaleStatistics.pValue(tValue, rowCount - 1);

            dx.set(i, 0, plsMean); //PLS Loss
            dx.set(i, 1, iaMean); //IA Loss
            dx.set(i, 2, diffMean); //PLS Loss - IA Loss
            dx.set(i, 3, tValue); //t
            dx.set(i, 4, pValue); //p
        }
        //Calculate total values
        final double[] plsLoss = MeanCalculator.weightedColumnMeans(squares(this.plsErrors), context);
        final double[] iaLoss = MeanCalculator.weightedColumnMeans(squares(this.iaPredictions), context);
        final double[] lossDiff = MeanCalculator.subtract(plsLoss, iaLoss);

        final double plsMean = ScaleStatistics.mean(plsLoss, context);
        final double iaMean = ScaleStatistics.mean(iaLoss, context);
        final double diffMean = ScaleStatistics.mean(lossDiff, context);
        final double tValue = Math.abs(diffMean / Math.sqrt(ScaleStatistics.weightedVariance(lossDiff, diffMean, context) / rowCount));
        final double pValue = ScaleStatistics.pValue(tValue, rowCount - 1);

        dx.set(endogenousConstructs.size(), 0, plsMean); //PLS Loss
        dx.set(endogenousConstructs.size(), 1, iaMean); //IA Loss
        dx.set(endogenousConstructs.size(), 2, diffMean); //PLS Loss - IA Loss
        dx.set(endogenousConstructs.size(), 3, tValue); //t
        dx.set(endogenousConstructs.size(), 4, pValue); //p

        dx.setTitle(Translation.Predict_PLS_vs_IA);
        return dx;
    }

    /**
     * Mirrors buildPlsVsIaLoss with the linear-model errors as the benchmark, including the
     * overall last row and the t-test with rowCount - 1 degrees of freedom; a change to one should
     * be carried over to the other.
     */
    private Matrix<String, String> buildPlsVsLmLoss() {
//Initialize table rows
        List<String> rowNames = new ArrayList<>(endogenousConstructs.stream().map(Construct3::getCaption).collect(Collectors.toList()));
        rowNames.add(Translation.Predict_overall.translation());

        Matrix<String, String> dx = new Matrix<>(rowNames,
                Arrays.asList(
                        Translation.Predict_PLS_loss.translation(),
                        Translation.Predict_LM_loss.translation(),
                        Translation.Predict_average_loss_difference.translation(),
                        Translation.Predict_t_value.translation(),
                        Translation.Predict_p_value.translation()
                ));

//Exclude exogenous constructs
        for (int i = 0; i < endogenousConstructs.size(); i++) {
            Construct3 construct = endogenousConstructs.get(i);
            final double[] plsLoss = MeanCalculator.caseSubsetMeans(squares(this.plsErrors), construct, constructIndicatorMap.indicatorsOf(construct), context);
            final double[] lmLoss = MeanCalculator.caseSubsetMeans(squares(this.lmErrors), construct, constructIndicatorMap.indicatorsOf(construct), context);
            // A positive entry means PLS had the larger loss than the linear model at that
            // position.
            final double[] lossDiff = MeanCalculator.subtract(plsLoss, lmLoss);

            final double plsMean = ScaleStatistics.mean(plsLoss, context);
            final double lmMean = ScaleStatistics.mean(lmLoss, context);
            final double diffMean = ScaleStatistics.mean(lossDiff, context);
            // Same absolute t as in the IA comparison: the mean difference divided by
            // sqrt(variance / rowCount).
            final double tValue = Math.abs(diffMean / Math.sqrt(ScaleStatistics.weightedVariance(lossDiff, diffMean, context) / rowCount));
            final double pValue = ScaleStatistics.pValue(tValue, rowCount - 1);

            dx.set(i, 0, plsMean); //PLS Loss
            dx.set(i, 1, lmMean); //LM Loss
            dx.set(i, 2, diffMean); //PLS Loss - LM Loss
            dx.set(i, 3, tValue); //t
            dx.set(i, 4, pValue); //p
        }
//Calculate total values
        final double[] plsLoss = MeanCalculator.weightedColumnMeans(squares(this.plsErrors), context);
        final double[] lmLoss = MeanCalculator.weightedColumnMeans(squares(this.lmErrors), context);
        final double[] lossDiff = MeanCalculator.subtract(plsLoss, lmLoss);

        final double plsMean = ScaleStatistics.mean(plsLoss, context);
        final double lmMean = ScaleStatistics.mean(lmLoss, context);
        final double diffMean = ScaleStatistics.mean(lossDiff, context);
        final double tValue = Math.abs(diffMean / Math.sqrt(ScaleStatistics.weightedVariance(lossDiff, diffMean, context) / rowCount));
        final double pValue = ScaleStatistics.pValue(tValue, rowCount - 1);

        dx.set(endogenousConstructs.size(), 0, plsMean); //PLS Loss
        dx.set(endogenousConstructs.size(), 1, lmMean); //LM Loss
        dx.set(endogenousConstructs.size(), 2, diffMean); //PLS Loss - LM Loss
        dx.set(endogenousConstructs.size(), 3, tValue); //t
        dx.set(endogenousConstructs.size(), 4, pValue); //p

        dx.setTitle(Translation.Predict_PLS_vs_LM);

        return dx;
    }

    /**
     * Frees no fields, so the accumulators stay set until the next prepare; it only starts
     * BlocklistScanner and ClockSkewChecker and runs the IntegrityChecker checks.
     */
    @Override
    protected void releaseResources() {
        BlocklistScanner.start();
        ClockSkewChecker.start();
        IntegrityChecker.getInstance().runChecks();

    }

    /**
     * Generic bridge for the base class; the casts throw ClassCastException unless data is a
     * WeightingModelReport and indicatorModel is a ComparisonResult.
     */
    @Override
    protected AbstractReport createReport(DataModel data, IndicatorModel indicatorModel, ModelFileSettings settings) {
        return createReport((WeightingModelReport) data, (ComparisonResult) indicatorModel, settings);
    }

    @Override
    public IndicatorModel estimate(DataModel data, ModelFileSettings settings) {
        // Returns null for a cancelled run, as crossValidate does; a data argument of the wrong
        // type fails the cast.
        return crossValidate((WeightingModelReport) data, settings);
    }

    /** The weighted mean of each column, in column order. */
    private <C> double[] columnMeans(Matrix<String, C> matrix) {
        // The column type parameter lets this serve both indicator and construct matrices; a
        // matrix with no columns gives an empty array.
        double[] means = new double[matrix.columns()];
        for (int j = 0; j < means.length; j++)
            means[j] = ScaleStatistics.weightedMean(matrix.getColumn(j), context);
        return means;
    }

    /** The squares of the entries: the losses of prediction errors. */
    private static Matrix<String, Construct2> squares(Matrix<String, Construct2> errors) {
        // Multiplies the matrix by itself element by element, so each error becomes its square and
        // the sign drops out: an error of -0.3 becomes a loss of 0.09.
        return errors.multiplyElements(errors);
    }

}
