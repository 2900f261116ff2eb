package com.solrirel.diagnostics;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.core.EigenSolver;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.license6.Construct2;
import com.solrirel.api.settings.TailType;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 * Collinearity Diagnostics
 */
public final class CollinearityDiagnostics {

    private CollinearityDiagnostics() {
    }

    /**
     * Variance decomposition proportions. The columns of the data are scaled
     * to unit length and the eigenvalues and eigenvectors of the weighted
     * cross-product are computed. For each eigenvalue the condition index
     * √(<em>λ</em><sub>max</sub>/<em>λ</em><sub>j</sub>) and the share of
     * each variable's variance (squared eigenvector entries divided by the
     * eigenvalue, normalized per variable) are reported.
     *
     * @param data data
     * @param weighting scheme of weights
     * @return Matrix with one row per eigenvalue and the eigenvalue, its
     * condition index and the variance decomposition proportions of the
     * variables in columns; filled with NaN if no eigen decomposition exists
     */
    public static Matrix<String, String> varianceDecompositionProportions(
            Matrix<String, Construct2> data, Weighting weighting) {
        // t is both the number of variables and the number of eigenvalues, so the output table is
        // t by t + 2.
        int t = data.columns();
        List<String> cols = new ArrayList<>();
        double[] colScales = new double[t];
        for (int k = 0; k < t; k++) {
            cols.add(String.valueOf(k));
            // Scale factor for column k is 1/√(weighted sum of squares of the column), e.g. a sum
            // of 4 gives 0.5; a zero sum gives an infinite factor.
            colScales[k] = 1. / Math.sqrt(
                    ScaleStatistics.sumOfSquares(data.getColumn(k), weighting));
        }
        List<String> vars = data.getColumnKeys().stream()
                .map(Construct2::getCaption).collect(Collectors.toList());
        List<String> rowLabels = Stream.concat(
                List.of(Translation.MultipleRegressionAlgorithm_eigenvalue.translation(),
                        Translation.MultipleRegressionAlgorithm_condition_index.translation())
                        .stream(),
                vars.stream()).collect(Collectors.toList());
        // Rows are indexed by eigenvalue position and columns are eigenvalue, condition index,
        // then one per variable, which is why variable j is written to column j + 2.
        Matrix<String, String> proportions = new Matrix<>(cols, rowLabels);

        Matrix<String, Construct2> z = data.applyWeights(
                MatrixOps.diagonal(data.getColumnKeys(),
                        data.getColumnKeys(), colScales),
                weighting);
        Matrix<Construct2, Construct2> Q = z.transpose().applyWeights(z, weighting);
        EigenSolver<Construct2, Construct2> eig;
        try {
            // If the decomposition fails, an all-NaN table of the same shape is returned instead
            // of an exception.
            eig = new EigenSolver<>(Q);
        } catch (EigenSolver.EigenException ex) {
            // No eig found
            proportions.fill(Double.NaN);
            return proportions;
        }

        double[] eigenvalues = eig.getRealEigenvalues();
        // Transposed so that row i holds the eigenvector belonging to eigenvalues[i].
        Matrix<Construct2, Construct2> v = eig.getEigenvectors().transpose();
        Matrix<Construct2, Construct2> vv = new Matrix<>(v.getRowKeys(), v.getColumnKeys());
        double[] vvCol = new double[v.columns()];
        for (int k = 0; k < v.columns(); k++) {
            for (int i = 0; i < v.rows(); i++) {
                double variance = Math.pow(v.get(i, k), 2.)
                        / eigenvalues[i];
                vv.set(i, k,
                        variance);
                // vvCol[k] accumulates variable k's total over all eigenvalues and is the divisor
                // in the normalization below.
                vvCol[k] += variance;
            }
        }
        // The first eigenvalue is used as λmax, so the first condition index is always 1.
        double maxEigenvalue = eigenvalues[0];
        for (int k = 0; k < t; k++) {
            proportions.set(k, 0, eigenvalues[k]);
            proportions.set(k, 1, Math.sqrt(maxEigenvalue / eigenvalues[k]));
            for (int j = 0; j < t; j++) {
                // Each variable's proportions sum to 1 over the eigenvalues, e.g. raw shares 0.2
                // and 0.6 become 0.25 and 0.75.
                proportions.set(k, j + 2, vv.get(k, j) / vvCol[j]);
            }
        }
        proportions.setTitle(Translation.MultipleRegressionAlgorithm_condition_index);
        return proportions;
    }

    /**
     * Variance inflation factors, read from the diagonal of the given matrix.
     *
     * @param corr matrix whose diagonal holds the variance inflation factors
     * @return single-column matrix of variance inflation factors
     */
    public static Matrix<Construct2, String> varianceInflationFactors(Matrix<Construct2, Construct2> corr) {
        Matrix<Construct2, String> vif
                = new Matrix<>(corr.getRowKeys(),
                        List.of(Translation.MultipleRegressionAlgorithm_vif.translation()));
        // The diagonal is copied as-is; corr must have at least as many columns as rows.
        for (int k = 0; k < corr.rows(); k++) {
            vif.set(k, 0,
                    corr.get(k, k));
        }
        vif.setTitle(Translation.MultipleRegressionAlgorithm_vif);
        return vif;
    }

    /**
     * Coefficient standard errors as the square roots of the diagonal of the
     * given matrix.
     *
     * @param crossProduct matrix whose diagonal holds the variances
     * @return single-column matrix of standard errors
     */
    public static Matrix<Construct2, String> standardErrors(
            Matrix<Construct2, Construct2> crossProduct) {
        Matrix<Construct2, String> se = new Matrix<>(crossProduct.getColumnKeys(), 1);
        // Row labels come from the columns and values from the diagonal, so the matrix is expected
        // to be square; a negative diagonal entry gives NaN.
        for (int k = 0, s = crossProduct.rows(); k < s; k++) {
            double noiseStandardError = Math.sqrt(
                    crossProduct.get(k, k));
            se.set(k, 0, noiseStandardError);
        }
        return se;

    }

    public static Matrix<Construct2, Construct2> tStatistics(Matrix<Construct2, String> se,
            Matrix<Construct2, Construct2> coeff) {
        Matrix<Construct2, Construct2> tValues = new Matrix<>(coeff.getRowKeys(), coeff.getColumnKeys());
        for (int k = 0; k < coeff.rows(); k++) {
            // Rows of coeff and se are paired by index and only column 0 is used; the absolute
            // value makes every t-value non-negative.
            double tValue = Math.abs(coeff.get(k, 0) / se.get(k, 0));
            tValues.set(k, 0, tValue);
        }
        return tValues;
    }

    public static Matrix<Construct2, Construct2> pValues(Matrix<Construct2, Construct2> fVal,
            int df, TailType tail) {
        Matrix<Construct2, Construct2> p = new Matrix<>(fVal.getRowKeys(), fVal.getColumnKeys());
        for (int i = 0; i < fVal.rows(); i++) {
            // one-tailed p-values are half of the two-tailed ones
            p.set(i, 0,
                    ScaleStatistics.pValue(fVal.get(i, 0), df) / (tail == TailType.TWO_TAILED ? 1 : 2)
            );
        }
        return p;
    }

    public static Matrix<Construct2, String> confidenceIntervals(Matrix<Construct2, Construct2> coeff,
            int nRows, Matrix<Construct2, String> se, TailType tail, double alpha) {
        // Sets the column captions, e.g. alpha 0.05 gives 2.5 % and 97.5 % two-tailed, or 5 % and
        // 95 % one-tailed.
        double innerAlpha = alpha / (tail == TailType.TWO_TAILED ? 2 : 1);
        Matrix<Construct2, String> ci = new Matrix<>(coeff.getRowKeys(),
                List.of(100 * innerAlpha + " " + Translation.common_percent,
                        100 * (1 - innerAlpha) + " " + Translation.common_percent));
        for (int k = 0; k < coeff.rows(); k++) {
            // The critical value gets alpha two-tailed and 2·alpha one-tailed, so one-tailed 0.05
            // passes 0.10; the interval is symmetric about the coefficient.
            double higher = coeff.get(k, 0)
                    + ScaleStatistics.criticalValue(alpha * (tail == TailType.TWO_TAILED ? 1 : 2),
                            nRows)
                    * se.get(k, 0);
            double lower = coeff.get(k, 0)
                    - ScaleStatistics.criticalValue(alpha * (tail == TailType.TWO_TAILED ? 1 : 2),
                            nRows)
                    * se.get(k, 0);
            ci.set(k, 0, lower);
            ci.set(k, 1, higher);
        }
        return ci;
    }

    public static double breuschPaganStatistic(
            Matrix<String, Construct2> data,
            Weighting weighting) {
        double[] values = data.getColumn(0);
        return ScaleStatistics.sumSquaredDeviations(values, ScaleStatistics.weightedMean(values, weighting), weighting);
    }

    public static Matrix<String, String> breuschPaganTest(
            Matrix<String, Construct2> data,
            Matrix<String, Construct2> residuals,
            int dimensionality, Weighting weighting) {
        Matrix<String, String> output = new Matrix<>(
                List.of(Translation.MultipleRegressionAlgorithm_breusch_pagan_test.translation()),
                List.of(Translation.MultipleRegressionAlgorithm_test_statistic.translation(),
                        Translation.MultipleRegressionAlgorithm_df.translation(),
                        Translation.MultipleRegressionAlgorithm_p_value.translation()));

        // Mean of the residual column's weighted sum of squares over all rows; zero rows give NaN.
        double globalSse = ScaleStatistics.sumOfSquares(residuals.getColumn(0), weighting) / residuals.rows();
        Matrix<String, Construct2> modified = residuals.multiplyElements(residuals);
        modified = modified.scale(1 / globalSse);
        // Least-squares fit of the scaled squared residuals on the data, and what it leaves.
        Matrix<String, Construct2> xb = data.multiply(data.solve(modified));
        Matrix<String, Construct2> xbx = modified.subtract(xb);
        double statistic = 0.5
                * (breuschPaganStatistic(modified, weighting)
                - ScaleStatistics.sumOfSquares(xbx.getColumn(0), weighting));
        // Upper-tail chi-squared probability with dimensionality degrees of freedom, which must be
        // positive for the distribution to be created.
        double pValue = 1 - new ChiSquaredDistribution(dimensionality)
                .cumulativeProbability(statistic);
        output.set(0, 0,
                statistic);
        output.set(0, 1,
                dimensionality);
        // Records the degrees of freedom as text so the df cell is shown with that value.
        output.setRange(0, 1, new RangeContext(dimensionality + ""));
        output.set(0, 2,
                pValue);
        return output;
    }
}
