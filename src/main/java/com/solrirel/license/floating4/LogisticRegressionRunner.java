package com.solrirel.license.floating4;

import com.solrirel.license6.AbstractAlgorithm;
import com.solrirel.license6.AbstractReport;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.diagnostics.CollinearityDiagnostics;
import com.solrirel.diagnostics.Dataset;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.logisticregression.LogisticRegressionAlgorithmSettings;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.math.util.Distributions;
import com.solrirel.license6.ReportHelper;
import com.solrirel.core.DoubleArrays;
import com.solrirel.core.ScaleStatistics;

import java.util.Arrays;
import java.util.List;

import static com.solrirel.licensing9.Translation.*;
import com.solrirel.api.client.BlocklistScanner;
import com.solrirel.api.client.ClockSkewChecker;
import com.solrirel.api.client.IntegrityChecker;

public class LogisticRegressionRunner extends AbstractAlgorithm<Dataset, LogisticRegressionResult> {

    private boolean hasOffset;

    public LogisticRegressionRunner() {
        super(AlgorithmType.LOGISTIC_REGRESSION);
    }

    @Override
    protected LogisticRegressionResult estimate(Dataset dataset, ModelFileSettings settings) {
        LogisticRegressionResult result = new LogisticRegressionResult();

        LogisticRegressionAlgorithmSettings s = settings.getLogisticRegressionAlgorithmSettings();

        hasOffset = dataset.getOffsetColumn() != null;

        Matrix y = dataset.getPrimaryTable().selectColumns(dataset.getResponseColumn());
        Matrix predictors = dataset.getPrimaryTable().selectColumns(dataset.getPredictorColumns());
        if (hasOffset) {
            predictors = predictors.withOffset(dataset.getOffsetColumn(), 1);
        }


        LogisticRegression logisticRegression = new LogisticRegression<>(y, predictors, context);


        double[] weights = new double[predictors.columns()];

        logisticRegression.fit(weights, s.getMaxIterations(), Math.pow(10, -s.getStopCriterium().getValue()));

        Matrix coefficientMatrix = new Matrix<>(predictors.getColumnKeys(), List.of(
                LogisticRegressionAlgorithm_coefficients.translation(),
                MultipleRegressionAlgorithm_SE.translation(),
                LogisticRegressionAlgorithm_z_statistic.translation(),
                LogisticRegressionAlgorithm_wald.translation(),
                MultipleRegressionAlgorithm_p_value.translation(),
                LogisticRegressionAlgorithm_exp_B.translation()
        ));

        coefficientMatrix.setColumn(0, weights);
        
        Matrix se = CollinearityDiagnostics.standardErrors(logisticRegression.getHessian().inverse());
        coefficientMatrix.setColumn(1, se.getColumn(0));

        double[] z = DoubleArrays.elementwiseDivide(weights, se.getColumn(0));

        coefficientMatrix.setColumn(2, z);
        coefficientMatrix.setColumn(3, Arrays.stream(z).map(x -> x * x).toArray());


        TailType tailType = s.getTestType();
        double[] p = Arrays.stream(z)
                .map(x -> 2 * (1 - Distributions.normalCdf(Math.abs(x))) / (tailType == TailType.TWO_TAILED ? 1 : 2))
                .toArray();
        coefficientMatrix.setColumn(4, p);


        coefficientMatrix.setColumn(5, Arrays.stream(weights).map(Math::exp).toArray());

        result.setCoefficients(coefficientMatrix);


        Matrix coefficientValues = new Matrix<>(predictors.getColumnKeys(), y.getColumnKeys());
        coefficientValues.setColumn(0, weights);
        result.setCoefficientColumn(coefficientValues.copy());

        Matrix pValueValues = new Matrix<>(predictors.getColumnKeys(), y.getColumnKeys());
        pValueValues.setColumn(0, p);
        result.setPValues(pValueValues.copy());




        int N = y.rows();
        double ll = logisticRegression.getLogLikelihood();

        double p0 = ScaleStatistics.weightedMean(y.getColumn(0), context);
        double nullLL = 0;
        if (hasOffset) {
            nullLL = N * p0 * Math.log(p0) + N * (1 - p0) * Math.log(1 - p0);
        } else {
            nullLL = N * Math.log(0.5 * 1);
        }

        double nullDeviance = -2 * nullLL;
        double nullAIC = -2 * nullLL + 2;
        double nullBIC = -2 * nullLL + Math.log(N);


        double deviance = -2 * ll;
        double AIC = -2 * ll + 2 * weights.length;
        double BIC = -2 * ll + Math.log(N) * weights.length;


        double coxSnellRSquare = 1 - Math.exp(-2d / N * (ll - nullLL));
        double nagelkerkeRSquare = coxSnellRSquare / (1 - Math.exp(2d / N * nullLL));
        double mcFaddenRSquare = 1 - ll / nullLL;

        Matrix modelFitMatrix = new Matrix<>(
                List.of(LogisticRegressionAlgorithm_null_model.translation(), LogisticRegressionAlgorithm_estimated_model.translation()),
                List.of(
                        LogisticRegressionAlgorithm_logLikelihood.translation(),
                        LogisticRegressionAlgorithm_deviance.translation(),
                        LogisticRegressionAlgorithm_aic.translation(),
                        LogisticRegressionAlgorithm_bic.translation(),
                        MultipleRegressionAlgorithm_df.translation(),
                        LogisticRegressionAlgorithm_cox_and_snell_r_square.translation(),
                        LogisticRegressionAlgorithm_nagelkerke_r_square.translation(),
                        LogisticRegressionAlgorithm_mcfadden_r_square.translation()
                        )
        );

        modelFitMatrix.set(0, 0, nullLL);
        modelFitMatrix.set(0, 1, nullDeviance);
        modelFitMatrix.set(0, 2, nullAIC);
        modelFitMatrix.set(0, 3, nullBIC);
        modelFitMatrix.set(0, 4, N - 1);
        modelFitMatrix.setRange(0, 4, new RangeContext(String.valueOf(N - 1)));
        modelFitMatrix.set(0, 5, Double.NaN);
        modelFitMatrix.set(0, 6, Double.NaN);
        modelFitMatrix.set(0, 7, Double.NaN);
        
        modelFitMatrix.set(1, 0, ll);
        modelFitMatrix.set(1, 1, deviance);
        modelFitMatrix.set(1, 2, AIC);
        modelFitMatrix.set(1, 3, BIC);
        modelFitMatrix.set(1, 4, N - weights.length);
        modelFitMatrix.setRange(1, 4, new RangeContext(String.valueOf(N - weights.length)));
        modelFitMatrix.set(1, 5, coxSnellRSquare);
        modelFitMatrix.set(1, 6, nagelkerkeRSquare);
        modelFitMatrix.set(1, 7, mcFaddenRSquare);
        result.setModelFit(modelFitMatrix);
        
        result.setLogLikelihood(ll);


        Matrix pseudoRSquareMatrix = new Matrix<>(y.getColumnKeys(), List.of(
                LogisticRegressionAlgorithm_cox_and_snell_r_square.translation(),
                LogisticRegressionAlgorithm_nagelkerke_r_square.translation(),
                LogisticRegressionAlgorithm_mcfadden_r_square.translation()));

        pseudoRSquareMatrix.set(0, 0, coxSnellRSquare);
        pseudoRSquareMatrix.set(0, 1, nagelkerkeRSquare);
        pseudoRSquareMatrix.set(0, 2, mcFaddenRSquare);
        result.setPseudoRSquare(pseudoRSquareMatrix);


        Matrix iterationInfo = new Matrix<>(
                List.of(
                        FimixAlgorithm_iterations_used.translation(),
                        LogisticRegressionAlgorithm_loglik_difference.translation()
                ),
                List.of(LogisticRegressionAlgorithm_value.translation()));

        iterationInfo.set(0, 0, logisticRegression.getIterations());
        iterationInfo.setRange(0, 0, new RangeContext(String.valueOf(logisticRegression.getIterations())));

        iterationInfo.set(1, 0, logisticRegression.getLastChange());

        result.setIterationInfo(iterationInfo);





        Matrix probabilities = logisticRegression.getPredictions();
        probabilities.setTitle(LogisticRegressionAlgorithm_probabilities);
        result.setPredictions(probabilities);

        Matrix probabilitiesDesc = computeDescriptives(probabilities);
        probabilitiesDesc.setTitle(LogisticRegressionAlgorithm_probabilities_descriptives);
        result.setPredictionDescriptives(probabilitiesDesc);

        result.setData(y);

        Matrix classification = MagicIndicator.computeIndicator(probabilities, p0);
        result.setClassification(classification);

        Matrix summary = MagicIndicator.summarize(y, classification);
        result.setSummary(summary);


        return result;

    }


    @Override
    protected AbstractReport<Dataset, LogisticRegressionResult> createReport(Dataset dataset, LogisticRegressionResult model, ModelFileSettings settings) {
        return new LogisticRegressionSolver(context, dataset, model, settings);
    }


    @Override
    protected void releaseResources() {
        BlocklistScanner.start();
        ClockSkewChecker.start();
        IntegrityChecker.getInstance().runChecks();
    }

    /** Mean, minimum, maximum and standard deviation of each column. */
    @SuppressWarnings("rawtypes")
    private Matrix computeDescriptives(Matrix values) {
        return ReportHelper.describeColumns(values, context);
    }
}
