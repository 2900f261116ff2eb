/*
 * Turns the estimates of a covariance-structure fit into report tables: reliability and validity
 * criteria, global fit statistics, parameter tables with standard errors, a multivariate normality
 * test and score weight products. The constructor reads the specification (CalculationInput) and
 * the estimates (CalculationOutput), and it inverts half the Hessian once. The diagonal of that
 * inverse is shared by every parameter table, which indexes it by free-parameter index. Most
 * public methods build a new Matrix keyed by constructs, indicators, links or translated captions.
 * The parameter tables share four columns: estimate, standard error, t value and p value. Rows are
 * filled either by running counters or by key lookups, so label lists and write order must agree.
 */
package com.solrirel.model.core.core.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.BrentSolver;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ListOps;
import com.solrirel.licensing9.Translation;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.CorrelationModel;
import com.solrirel.license6.UserRating;
import com.solrirel.license.client.Model;
import com.solrirel.cbsem.algorithm.CalculationOutput;
import com.solrirel.cbsem.algorithm.FitFunctionCalculator;
import com.solrirel.cbsem.algorithm.HessianCalculator;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput;

import umontreal.ssj.probdist.ChiSquareNoncentralDist;

/**
 * Computes quality criteria, fit statistics and parameter tables of an estimated model.
 */
public class FitIndices {

    /**
     * The parsed specification: free parameters, sample covariance, raw indicator scores and the
     * graph matrices that decide which rows each table gets.
     */
    private final CalculationInput model;
    /**
     * Estimates from the fit: implied covariance and its inverse, Psi, Theta, Lambda, Beta, Nu,
     * Alpha, and the discrepancy value that fitStatistics scales by the sample size.
     */
    private final CalculationOutput output;
    /**
     * Standardization policy taken from the specification. It is passed to every standardized(...)
     * call on the raw scores, so Mardia's test and the three score products use the same scaling.
     */
    private final Weighting weighting;

    /**
     * Diagonal of the inverted half Hessian, one entry per free parameter, looked up by
     * FreeParameter.getIndex(). A table's standard error is sqrt(entry / N), so an entry of 0.8
     * with N = 200 gives about 0.0632.
     */
    private final double[] variances;

    /**
     * Prepare fit indices calculation
     */
    public FitIndices(CalculationInput model,
                      CalculationOutput output) {
        this.model = model;
        this.output = output;
        this.weighting = model.getPolicy();
        // Must run after model and output are set, because the Hessian is built from both. The
        // inversion happens once here rather than in each table method.
        this.variances = variancesOfEstimates();
    }

    /**
     * Rescale a matrix by the square root of the ratio of column and row variances
     */
    public <R, C> Matrix<R, C> rescaleRows(Matrix<R, R> dRowSquareMatrix, Matrix<C, C> dColSquareMatrix, Matrix<R, C> matrixA) {
        // New matrix with the same keys as the input; the input is only read.
        Matrix<R, C> normalizeMatrixA = new Matrix<>(matrixA.getRowKeys(), matrixA.getColumnKeys());

        for (int row = 0; row < matrixA.rows(); ++row) {
            for (int col = 0; col < matrixA.columns(); ++col) {
                // Only the diagonals of the two square matrices are read. An entry of 0.5 with
                // column variance 4 and row variance 1 becomes 0.5 * sqrt(4 / 1) = 1.0. A zero row
                // variance gives an infinite or NaN entry.
                normalizeMatrixA.set(row, col, matrixA.get(row, col)
                        * Math.sqrt(dColSquareMatrix.get(col, col) / dRowSquareMatrix.get(row, row)));
            }
        }

        return normalizeMatrixA;
    }

    /**
     * Rescale a matrix by the square root of the ratio of row and column variances
     */
    public <R, C> Matrix<R, C> rescaleColumns(Matrix<R, R> dRowSquareMatrix, Matrix<C, C> dColSquareMatrix, Matrix<R, C> matrixA) {
        Matrix<R, C> normalizeMatrixA = new Matrix<>(matrixA.getRowKeys(), matrixA.getColumnKeys());

        for (int row = 0; row < matrixA.rows(); ++row) {
            for (int col = 0; col < matrixA.columns(); ++col) {
                // Mirror of rescaleRows with the ratio inverted: the same 0.5 with row variance 1
                // and column variance 4 becomes 0.5 * sqrt(1 / 4) = 0.25. Applying rescaleRows and
                // then this method with the same variances returns the original entries.
                normalizeMatrixA.set(row, col, matrixA.get(row, col)
                        * Math.sqrt(dRowSquareMatrix.get(row, row) / dColSquareMatrix.get(col, col)));
            }
        }

        return normalizeMatrixA;
    }

    /**
     * R-Square
     */
    public Matrix<Construct3, String> rSquares(
            Matrix<Construct3, Construct3> betaCov,
            Matrix<Construct3, Construct3> residualCov) {
        // One column, keyed by the residual covariance rows. residualCov, betaCov and the
        // structural adjacency are all addressed by the same row index, so they must list the
        // constructs in one order.
        Matrix<Construct3, String> dRSqr = new Matrix<>(residualCov.getRowKeys(),
                List.of(Translation.ReportCommons_r_square.translation()));
        MatrixBuilder<Construct3, String> dRSquareMatrixBuilder = MatrixBuilder.of(dRSqr);
        AdjacencyMatrix<Construct3> dAdjacency = model.getLvToLvModel();
        for (int row = 0; row < dAdjacency.rows(); row++) {
            // Only constructs with a non-empty index list in the structural adjacency get a value.
            // R-square is 1 - residual variance / total variance, so a residual of 0.36 against a
            // variance of 1.0 gives 0.64.
            if (dAdjacency.getRowIndices(row).length > 0) {
                dRSqr.set(row, 0, 1 - residualCov.get(row, row) / betaCov.get(row, row));
            }
        }

        // The second pass asks the builder to drop each row whose index list is empty, so those
        // constructs are left out of the returned matrix.
        for (int row = 0; row < dAdjacency.rows(); row++) {
            if (dAdjacency.getRowIndices(row).length == 0) {
                dRSquareMatrixBuilder.removeRow(row);
            }
        }

        return dRSquareMatrixBuilder.build();
    }

    /**
     * Average variance extracted per construct: the sum of squared loadings over that sum plus the
     * indicators' residual variances. Loadings 0.8 and 0.6 with residual variances 0.36 and 0.64
     * give 1.0 / (1.0 + 1.0) = 0.5.
     */
    public Matrix<Construct3, String> aveTable(Matrix<Construct2, Construct3> loadingCov, Matrix<Construct2, Construct2> residualCov) {
        LoadingMatrix dLoadingMatrix = model.getMvToLvModel();
        Matrix<Construct3, String> dAVE = new Matrix<>(dLoadingMatrix.getColumnKeys(),
                List.of(Translation.ReportCommons_average_variance_extracted_ave.translation()));

        double[] dLoadingSquared = new double[dLoadingMatrix.columns()];
        double[] dResidualSquared = new double[dLoadingMatrix.columns()];
        for (int row = 0; row < dLoadingMatrix.rows(); ++row) {
            for (int col = 0; col < dLoadingMatrix.columns(); ++col) {
                // Any non-zero specification entry counts, whatever its sign, so every indicator
                // tied to the construct adds its squared loading and its residual variance. The
                // values come from loadingCov; the specification only selects the cells.
                if (dLoadingMatrix.get(row, col) != 0) {
                    dLoadingSquared[col] += Math.pow(loadingCov.get(row, col), 2);
                    dResidualSquared[col] += residualCov.get(row, row);
                }
            }
        }

        for (int col = 0; col < dLoadingMatrix.columns(); ++col) {
            // Skips columns where both sums are 0, which would give 0/0; those cells keep whatever
            // the new Matrix held.
            if (dLoadingSquared[col] != 0 || dResidualSquared[col] != 0) {
                dAVE.set(col, 0, dLoadingSquared[col]
                        / (dLoadingSquared[col]
                        + dResidualSquared[col]));
            }
        }

        return dAVE;
    }

    /**
     * Composite reliability per construct, built from the summed loadings, the latent variance and
     * the residual covariances among that construct's indicators. Loadings 0.8 and 0.6 with latent
     * variance 1, residual variances 0.36 and 0.64 and no residual covariances give 1.96 / (1.96 +
     * 1.0) ≈ 0.662.
     */
    public Matrix<Construct3, String> compositeReliabilityTable(
            Matrix<Construct2, Construct3> loadingCov,
            Matrix<Construct2, Construct2> residualCov,
            Matrix<Construct3, Construct3> latentCov) {
        LoadingMatrix dLoadingMatrix = model.getMvToLvModel();
        Matrix<Construct3, String> dCompositeReliability = new Matrix<>(dLoadingMatrix.getColumnKeys(),
                List.of(Translation.ReportCommons_composite_reliability.translation()));

        for (int col = 0; col < dLoadingMatrix.columns(); ++col) {
            double dLoadingSum = 0;
            double dResidualDiagSum = 0;
            double dResidualOutOfDiagSum = 0;
            // Row indices of the indicators tied to this construct. The same list drives the
            // loading sum, the residual diagonal and the residual covariance pairs.
            final int[] dLoadingsOf = dLoadingMatrix.getPredecessors(col);
            for (int row : dLoadingsOf) {
                dLoadingSum += loadingCov.get(row, col);
                dResidualDiagSum += residualCov.get(row, row);

                // Every ordered pair of distinct indicators is visited, so a residual covariance
                // between two indicators enters twice, once as (i, j) and once as (j, i), as the
                // variance of a sum requires.
                for (int nextRow : dLoadingsOf) {
                    if (row != nextRow) {
                        dResidualOutOfDiagSum += residualCov.get(row, nextRow);
                    }
                }
            }

            double buf = 0.0;
            double dLatentCov = latentCov.get(col, col);
            // When both sums are 0 the reliability stays 0.0 instead of 0/0. The latent variance
            // multiplies only the squared loading sum.
            if (dLoadingSum != 0 || dResidualDiagSum != 0) {
                buf = Math.pow(dLoadingSum, 2) * dLatentCov / (Math.pow(dLoadingSum, 2) * dLatentCov + dResidualDiagSum + dResidualOutOfDiagSum);
            }
            dCompositeReliability.set(col, 0, buf);
        }

        return dCompositeReliability;
    }

    /**
     * Computes Heterotrait-Monotrait, Ratio of Correlations
     */
    public Matrix<Construct3, Construct3> htmt(Matrix<Construct2, Construct2> residualCov) {
        // take reflective and formative constructs
        final List<Integer> filterSet = new ArrayList<>();
        // Walks the structural rows but indexes the loading matrix with the same i, so both
        // matrices must order the constructs alike.
        for (int i = 0; i < model.getLvToLvModel().rows(); i++) {
            final int reflectiveCount = model.getMvToLvModel().getSuccessors(i).length;
            // Predecessors minus successors in the loading graph. A construct with 2 predecessors
            // and 1 successor counts 1 and 1, and is left out.
            final int formativeCount = model.getMvToLvModel().getPredecessors(i).length - reflectiveCount;
            // A construct is kept when it has no successors and at least one remaining
            // predecessor, or exactly one successor and none remaining. The kept indices are
            // loading matrix columns and are passed to htmtOf.
            if ((reflectiveCount == 0 && formativeCount >= 1)
                    || (reflectiveCount == 1 && formativeCount == 0)) {
                filterSet.add(i);
            }
        }

        return htmtOf(residualCov, filterSet, model.getMvToLvModel());
    }

    // Goodness of fit index
    private double normalizedFit() {
        // The implied covariance inverse is the weight for both traces below.
        Matrix<Construct2, Construct2> weight = output.getSigmaHatInv();
        // Sigma-hat inverse times (S - Sigma-hat) equals Sigma-hat inverse times S minus the
        // identity. When S equals Sigma-hat this is zero and the index is 1.
        Matrix<Construct2, Construct2> weightedResidual = weight.multiply(model.getSampleCovariance().subtract(output.getSigmaHat()));

        // The ML GFI: 1 - tr[(Sigma^-1 S - I)^2] / tr[(Sigma^-1 S)^2].
        Matrix<Construct2, Construct2> weightedSample = weight.multiply(model.getSampleCovariance());
        double fit = 1 - trace(weightedResidual.multiply(weightedResidual))
                / trace(weightedSample.multiply(weightedSample));

        return fit;
    }

    /**
     * Implied minus sample covariance, so a positive entry means the model's covariance exceeds
     * the observed one. Both matrices must share keys.
     */
    public Matrix<Construct2, Construct2> residualCovariances() {
        return output.getSigmaHat().subtract(model.getSampleCovariance());
    }

    /**
     * Scales a residual-style matrix into correlation units entry by entry, diagonal included. The
     * result keeps the argument's keys.
     */
    public Matrix<Construct2, Construct2> normalize(Matrix<Construct2, Construct2> matrix
    ) {
        Matrix<Construct2, Construct2> dNormalized = new Matrix<>(matrix.getRowKeys(), matrix.getColumnKeys());

        int size = matrix.columns();

        for (int row = 0; row < size; ++row) {
            for (int col = 0; col < size; ++col) {
                // Divides by the square roots of the model covariance diagonal, not of the
                // argument's own diagonal. An entry of 0.3 with variances 4 and 9 becomes 0.05.
                // The argument must be indexed like model.getSampleCovariance().
                dNormalized.set(row, col,
                        matrix.get(row, col)
                        / (Math.sqrt(model.getSampleCovariance().get(row, row))
                        * Math.sqrt(model.getSampleCovariance().get(col, col))));
            }
        }

        return dNormalized;
    }

    /**
     * Expects a square matrix, because columns() bounds both loops. fitStatistics uses this root
     * mean square as its SRMR entry.
     */
    private double rmsLowerTriangle(Matrix<Construct2, Construct2> matrix
    ) {
        int size = matrix.columns();
        double sum = 0;

        for (int row = 0; row < size; ++row) {
            for (int col = 0; col < size; ++col) {
                if (col <= row) {
                    double value = matrix.get(row, col);

                    sum += value * value;
                }
            }
        }

        // Entries on and below the diagonal are summed, and the divisor counts these p(p+1)/2
        // elements. For 3 variables, 6 squared terms are divided by 6. The integer divisor is
        // exact because size*(size+1) is always even.
        return Math.sqrt(sum / (size * (size + 1) / 2));
    }

    /**
     * Builds the global fit table: row captions from the caption list, one column for the
     * estimated model and one for the independence baseline. The degrees of freedom decide the
     * shape: with df > 0 there are 18 rows, otherwise only 3 (parameters, observations, df).
     */
    public Matrix<String, String> fitStatistics(Matrix<Construct2, Construct2> dResidualCovariances) {
        // q, the number of free parameters, kept as a double for the arithmetic below.
        double dParameters = model.getFreeParameters().size();
        double dModelSize = model.getSampleCovariance().columns();
        double dConstant = 0;
        if (model.hasMeanStructure()) {
            // With a mean structure, each of the p means is one more observed moment.
            dConstant = dModelSize;
        }

        // Count of observed moments: p(p+1)/2, plus p means when present. For p = 6 without means
        // this is 21.
        double chiSqrDf = dModelSize * (dModelSize + 1) / 2 + dConstant;
        // Degrees of freedom = moments - parameters, so 21 moments and 13 parameters give df = 8.
        double dOrt = chiSqrDf - dParameters;
        double dSampleSize = model.getSampleSize();

        // The discrepancy value times N. A discrepancy of 0.05 with N = 200 gives 10, the
        // chi-square used in the examples below.
        double chiSqr = output.getValue() * dSampleSize;

        Matrix<String, String> dFit;
        if (dOrt > 0) {
            // RMSEA = sqrt(max(chi2 - df, 0) / N / df). chi2 = 10, df = 8 and N = 200 give sqrt(2
            // / 1600) ≈ 0.0354. Any chi2 at or below df gives 0.
            final double dRMSEA = Math.sqrt(Math.max(chiSqr - dOrt, 0) / dSampleSize / dOrt);

            final double dCI = 0.1;
            // Compute 90% confidence interval using the noncentral chi-square distribution
            double[] dRMSEACI = noncentralBounds(chiSqr, dOrt, dSampleSize, dCI);

            // No scaling happens here. A matrix from residualCovariances gives an unstandardized
            // value, while one passed through normalize gives correlation units.
            final double srmr = rmsLowerTriangle(dResidualCovariances);
            final double dCfiPValue;
            // Upper-tail probability of chi2 under a central chi-square with df degrees of
            // freedom. A non-finite chi2 gets NaN without calling the distribution.
            if (Double.isFinite(chiSqr)) {
                dCfiPValue = 1 - new ChiSquaredDistribution(dOrt).cumulativeProbability(chiSqr);
            } else {
                dCfiPValue = Double.NaN;
            }

            // Calculate incremental fit indices against the null model
            Matrix<Construct2, Construct2> measurement = MatrixOps.diagonal(model.getSampleCovariance().getRowKeys(),
                    model.getSampleCovariance().getColumnKeys(), model.getSampleCovariance().diagonal());
            // The baseline (independence model) discrepancy is evaluated with diag(S) and its
            // inverse, then scaled by N exactly like the model chi-square, so the two are comparable.
            double dCfiBaseline = FitFunctionCalculator.evaluate(model, measurement, measurement.inverse(), null) * dSampleSize;

            // Baseline df: moments minus the baseline's p variances and p means, which is p(p -
            // 1)/2. For p = 6 this is 15.
            double dCfiOrthogonality = chiSqrDf - dModelSize - dConstant;

            // GFI from the two traces in normalizedFit.
            double gfi = normalizedFit();
            // The value named tli is 1 - moments / df * (1 - GFI) and is written to the row
            // captioned AGFI. With 21 moments, df = 8 and GFI 0.95 it gives 1 - 2.625 * 0.05 ≈
            // 0.869.
            double tli = 1 - chiSqrDf / dOrt * (1 - gfi);
            // The value named cfi is GFI * df / moments and fills the PGFI row: 0.95 * 8 / 21 ≈
            // 0.362.
            double cfi = gfi * (dOrt / chiSqrDf);

            final double dCfiBaselinePValue;
            if (Double.isFinite(dCfiBaseline)) {
                dCfiBaselinePValue = 1 - new ChiSquaredDistribution(dCfiOrthogonality).cumulativeProbability(dCfiBaseline);
            } else {
                dCfiBaselinePValue = Double.NaN;
            }

            // The RMSEA formula applied to the baseline chi-square and baseline df, giving the
            // null column's RMSEA.
            final double dNullRMSEA = Math.sqrt(Math.max(dCfiBaseline - dCfiOrthogonality, 0) / dSampleSize / dCfiOrthogonality);
            final double[] dNullRMSEACI = noncentralBounds(dCfiBaseline, dCfiOrthogonality, dSampleSize, dCI);

            // NFI, the share of the baseline chi-square removed by the model. A baseline of 400
            // and chi2 of 10 give 0.975.
            double nfi = (dCfiBaseline - chiSqr) / dCfiBaseline;
            // Tucker-Lewis form built from the two chi-square/df ratios and written to the TLI
            // row. With the numbers above, (400/15 - 10/8) / (400/15 - 1) ≈ 0.990.
            double tli2 = (dCfiBaseline / dCfiOrthogonality - chiSqr / dOrt) / (dCfiBaseline / dCfiOrthogonality - 1);
            // Noncentrality-based form written to the CFI row: 1 - 2 / max(2, 385, 0) ≈ 0.995 for
            // the numbers above. If both differences are at most 0, the denominator is 0 and the
            // result is NaN.
            double gfi2 = 1 - Math.max(chiSqr - dOrt, 0) / Math.max(Math.max(chiSqr - dOrt, dCfiBaseline - dCfiOrthogonality), 0);

            // Akaike Information Criterion
            double aic = chiSqr + 2 * dParameters;
            // Bayesian Information Criterion
            double bic = chiSqr + Math.log(dSampleSize) * dParameters;

            // Row captions. Their order is the contract with the getAndIncrement writes below, so
            // adding or moving a statistic means changing both lists in step.
            final List<String> caption = new ArrayList<>();
            caption.add(Translation.PlsAlgorithm_chi_square.translation());
            caption.add(Translation.CbsemBasicAlgorithm_number_of_model_parameters.translation());
            caption.add(Translation.CbsemBasicAlgorithm_number_of_observations.translation());
            caption.add(Translation.CbsemBasicAlgorithm_degrees_of_freedom.translation());
            caption.add(Translation.MultipleRegressionAlgorithm_p_value.translation());
            caption.add(Translation.CbsemBasicAlgorithm_chisqr_df.translation());
            caption.add(Translation.CbsemBasicAlgorithm_rmsea.translation());
            caption.add(Translation.CbsemBasicAlgorithm_rmsea_lower_ci.translation());
            caption.add(Translation.CbsemBasicAlgorithm_rmsea_upper_ci.translation());
            caption.add(Translation.CbsemBasicAlgorithm_gfi.translation());
            caption.add(Translation.CbsemBasicAlgorithm_agfi.translation());
            caption.add(Translation.CbsemBasicAlgorithm_pgfi.translation());
            caption.add(Translation.CbsemBasicAlgorithm_srmr.translation());
            caption.add(Translation.CbsemBasicAlgorithm_nfi.translation());
            caption.add(Translation.CbsemBasicAlgorithm_tli.translation());
            caption.add(Translation.CbsemBasicAlgorithm_cfi.translation());
            caption.add(Translation.CbsemBasicAlgorithm_aic.translation());
            caption.add(Translation.CbsemBasicAlgorithm_bic.translation());

            // Column 0 is the estimated model and column 1 the independence baseline.
            final List<String> dFitLabels = new ArrayList<>();
            dFitLabels.add(Translation.PlsAlgorithm_estimated_model.translation());
            dFitLabels.add(Translation.CbsemBasicAlgorithm_null_model.translation());

            // Running row counter: each set advances it by one, so the k-th write lands on the
            // k-th caption.
            AtomicInteger row = new AtomicInteger();

            dFit = new Matrix<>(caption, dFitLabels);

            // Estimated-model column in caption order. The GFI, AGFI and PGFI rows receive gfi,
            // tli and cfi, and the TLI and CFI rows receive tli2 and gfi2.
            dFit.set(row.getAndIncrement(), 0, chiSqr);
            dFit.set(row.getAndIncrement(), 0, dParameters);
            dFit.set(row.getAndIncrement(), 0, dSampleSize);
            dFit.set(row.getAndIncrement(), 0, dOrt);
            dFit.set(row.getAndIncrement(), 0, dCfiPValue);
            // Chi-square per degree of freedom, 10 / 8 = 1.25 in the running example.
            dFit.set(row.getAndIncrement(), 0, chiSqr / dOrt);
            dFit.set(row.getAndIncrement(), 0, dRMSEA);
            dFit.set(row.getAndIncrement(), 0, dRMSEACI[0]);
            dFit.set(row.getAndIncrement(), 0, dRMSEACI[1]);
            dFit.set(row.getAndIncrement(), 0, gfi);
            dFit.set(row.getAndIncrement(), 0, tli);
            dFit.set(row.getAndIncrement(), 0, cfi);
            dFit.set(row.getAndIncrement(), 0, srmr);
            dFit.set(row.getAndIncrement(), 0, nfi);
            dFit.set(row.getAndIncrement(), 0, tli2);
            dFit.set(row.getAndIncrement(), 0, gfi2);
            dFit.set(row.getAndIncrement(), 0, aic);
            dFit.set(row.getAndIncrement(), 0, bic);

            // Counter back to the first caption for the baseline column.
            row.set(0);
            dFit.set(row.getAndIncrement(), 1, dCfiBaseline);
            // Baseline parameter count: p variances, plus p means when a mean structure is
            // present.
            dFit.set(row.getAndIncrement(), 1, dModelSize + dConstant);
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // dSampleSize
            dFit.set(row.getAndIncrement(), 1, dCfiOrthogonality);
            dFit.set(row.getAndIncrement(), 1, dCfiBaselinePValue);
            dFit.set(row.getAndIncrement(), 1, dCfiBaseline / dCfiOrthogonality);
            dFit.set(row.getAndIncrement(), 1, dNullRMSEA);
            dFit.set(row.getAndIncrement(), 1, dNullRMSEACI[0]);
            dFit.set(row.getAndIncrement(), 1, dNullRMSEACI[1]);
            // Rows that carry no baseline value are set to NaN. Each marker comment names the
            // caption that NaN fills.
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // gfi
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // agfi
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // pgfi
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // srmr
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // nfi
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // tli
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // cfi
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // aic
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // bic

        } else {
            // With df at or below 0, meaning at least as many parameters as moments, only the
            // three counting rows are built and no solver or distribution is called.
            final List<String> caption = new ArrayList<>();
            caption.add(Translation.CbsemBasicAlgorithm_number_of_model_parameters.translation());
            caption.add(Translation.CbsemBasicAlgorithm_number_of_observations.translation());
            caption.add(Translation.CbsemBasicAlgorithm_degrees_of_freedom.translation());

            final List<String> dFitLabels = new ArrayList<>();
            dFitLabels.add(Translation.PlsAlgorithm_estimated_model.translation());
            dFitLabels.add(Translation.CbsemBasicAlgorithm_null_model.translation());

            AtomicInteger row = new AtomicInteger();

            dFit = new Matrix<>(caption, dFitLabels);
            dFit.set(row.getAndIncrement(), 0, dParameters);
            dFit.set(row.getAndIncrement(), 0, dSampleSize);
            dFit.set(row.getAndIncrement(), 0, dOrt);

            row.set(0);
            // Baseline parameter count as in the df > 0 branch; the df row is left NaN here.
            dFit.set(row.getAndIncrement(), 1, dModelSize + dConstant);
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // dSampleSize
            dFit.set(row.getAndIncrement(), 1, Double.NaN); // dCfiOrthogonality
        }

        return dFit;
    }

    /**
     * Latent covariance among the constructs for a SEM specification, otherwise the Psi table from
     * the estimates.
     */
    public Matrix<Construct3, Construct3> structuralEffects() {
        if (model.isSem()) {
            // Covariance of the latent variables, restricted to the constructs
            Matrix<Model, Model> dTotalEffects = output.getIBetaInv().multiply(output.getPsi())
                    .multiply(output.getIBetaInv().transpose());

            // Keeps only keys that are Construct3 instances, in the order of the computed matrix,
            // and drops any other Model keys.
            List<Construct3> dConstructs = dTotalEffects.getRowKeys().stream()
                    .filter(Construct3.class::isInstance)
                    .map(Construct3.class::cast)
                    .collect(Collectors.toList());

            Matrix<Construct3, Construct3> dInnerTotalEffects = new Matrix<>(dConstructs, dConstructs);

            // Values are copied key by key rather than by index, so the sub-matrix picks the right
            // cells even though rows were dropped.
            for (Construct3 row : dInnerTotalEffects.getRowKeys()) {
                for (Construct3 col : dInnerTotalEffects.getColumnKeys()) {
                    dInnerTotalEffects.setValue(row, col, dTotalEffects.valueAt(row, col));
                }
            }

            return dInnerTotalEffects;
        } else {
            return output.computePsiTable();
        }
    }

    /**
     * Inverts half the Hessian of the fit function and keeps its diagonal. The 0.5 factor is
     * applied before inversion, so each entry is twice the inverse Hessian's diagonal. The tables
     * later divide it by N and take the square root.
     */
    private double[] variancesOfEstimates() {
        return HessianCalculator.hessian(model, output).scale(0.5).inverse().diagonal();
    }

    /**
     * Psi table: one row per construct variance, then one row per free off-diagonal Psi parameter,
     * with labels from labelsOfModel in the same order.
     */
    public Matrix<String, String> parameterTable() {
        final Matrix<Construct3, Construct3> dPsiTable = output.computePsiTable();
        final Matrix<Model, Model> dPsiMatrix = output.getPsi();
        final Matrix<String, String> dPsi = new Matrix<>(labelsOfModel(dPsiMatrix), commonColumns());

        AtomicInteger row = new AtomicInteger();

        // Diagonal positions come from the construct-only Psi table, but values and parameter
        // matching use the same indices in the full Psi matrix, so both must start with the
        // constructs in one order.
        diagonalPoints(dPsiTable).forEach(point -> {
            // Takes the first PSI free parameter whose point list contains this cell, so a
            // parameter shared by several cells matches from any of them.
            final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                    .filter(p -> p.getType() == CalculationInput.MatrixType.PSI)
                    .filter(p -> p.getPoints().contains(point))
                    .findFirst()
                    .orElse(null);

            if (freeParameter != null) {
                double dEstimate = dPsiMatrix.valueAt(point);
                // Standard error = sqrt(variance / N) and t = |estimate / error|, so an estimate
                // of 0.5 with an error of 0.1 gives t = 5. ScaleStatistics turns t and N into the
                // p value.
                double dError = Math.sqrt(variances[freeParameter.getIndex()] / model.getSampleSize());
                double dTValue = Math.abs(dEstimate / dError);
                double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                dPsi.set(row.get(), 0, dEstimate);
                dPsi.set(row.get(), 1, dError);
                dPsi.set(row.get(), 2, dTValue);
                dPsi.set(row.get(), 3, dPValue);
                // The counter moves only when a row is written, so rows line up with labelsOfModel
                // as long as every diagonal cell is either free or finite.
                row.incrementAndGet();
            } else if (hasValue(point, model.getPsi().getMatrix())) {
                double dEstimate = dPsiMatrix.valueAt(point);

                dPsi.set(row.get(), 0, dEstimate);
                dPsi.set(row.get(), 1, Double.NaN);
                dPsi.set(row.get(), 2, Double.NaN);
                dPsi.set(row.get(), 3, Double.NaN);
                row.incrementAndGet();
            }
        });

        // plus free off-diagonal parameters
        model.getFreeParameters().stream()
                .filter(p -> p.getType() == CalculationInput.MatrixType.PSI)
                .filter(p -> !p.getPoints().get(0).isDiagonal())
                .forEach(p -> {
                    // Off-diagonal free parameters follow the diagonal rows in getFreeParameters
                    // order, the same order labelsOfModel uses. Only each parameter's first point
                    // is read.
                    double dEstimate = dPsiMatrix.valueAt(p.getPoints().get(0));
                    double dError = Math.sqrt(variances[p.getIndex()] / model.getSampleSize());
                    double dTValue = Math.abs(dEstimate / dError);
                    double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                    dPsi.set(row.get(), 0, dEstimate);
                    dPsi.set(row.get(), 1, dError);
                    dPsi.set(row.get(), 2, dTValue);
                    dPsi.set(row.get(), 3, dPValue);
                    row.incrementAndGet();
                });

        return dPsi;
    }

    // theta
    public Matrix<String, String> thetaTable() {
        final Matrix<Construct2, Construct2> dTheta = output.getTheta();
        final Set<Construct2> dItems = model.getMvsWithIncomingConnection();
        // Labels are the Theta row keys of indicators with incoming connections, then the free
        // off-diagonal Theta links, matching the two passes below.
        final Matrix<String, String> dThetaTable = new Matrix<>(labelsOfEstimates(dTheta), commonColumns());

        AtomicInteger row = new AtomicInteger();

        // Diagonal cells only here; correlated residuals are added by the second pass.
        diagonalPoints(dTheta).forEach(point -> {
            final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                    .filter(p -> p.getType() == CalculationInput.MatrixType.THETA)
                    .filter(p -> p.getPoints().contains(point))
                    .findFirst()
                    .orElse(null);

            // Only rows whose label is in model.getMvsWithIncomingConnection() are written. This matches
            // labelsOfEstimates, which filters the row labels by the same set.
            if (dItems.contains((dTheta.getRowKey(point.getX())))) {
                if (freeParameter != null) {
                    double dEstimate = dTheta.valueAt(point);
                    double dError = Math.sqrt(variances[freeParameter.getIndex()] / model.getSampleSize());
                    double dTValue = Math.abs(dEstimate / dError);
                    double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                    dThetaTable.set(row.get(), 0, dEstimate);
                    dThetaTable.set(row.get(), 1, dError);
                    dThetaTable.set(row.get(), 2, dTValue);
                    dThetaTable.set(row.get(), 3, dPValue);
                    row.incrementAndGet();
                } else if (hasValue(point, model.getTheta().getMatrix())) {
                    double dEstimate = dTheta.valueAt(point);

                    dThetaTable.set(row.get(), 0, dEstimate);
                    dThetaTable.set(row.get(), 1, Double.NaN);
                    dThetaTable.set(row.get(), 2, Double.NaN);
                    dThetaTable.set(row.get(), 3, Double.NaN);
                    row.incrementAndGet();
                }
            }
        });

        // plus free off-diagonal parameters
        model.getFreeParameters().stream()
                .filter(p -> p.getType() == CalculationInput.MatrixType.THETA)
                .filter(p -> !p.getPoints().get(0).isDiagonal())
                .forEach(p -> {
                    // As in parameterTable, only the first point of each off-diagonal parameter is
                    // read, and rows are appended in getFreeParameters order.
                    double dEstimate = dTheta.valueAt(p.getPoints().get(0));
                    double dError = Math.sqrt(variances[p.getIndex()] / model.getSampleSize());
                    double dTValue = Math.abs(dEstimate / dError);
                    double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                    dThetaTable.set(row.get(), 0, dEstimate);
                    dThetaTable.set(row.get(), 1, dError);
                    dThetaTable.set(row.get(), 2, dTValue);
                    dThetaTable.set(row.get(), 3, dPValue);
                    row.incrementAndGet();
                });

        return dThetaTable;
    }

    // nu
    public Matrix<Construct2, String> nuTable() {
        final Matrix<Construct2, String> dNu = output.getNu();
        final Set<Construct2> dItems = model.getMvsWithIncomingConnection();
        // Rows are the Nu keys of indicators with incoming connections. Every cell of Nu is
        // visited, and the row counter again advances only on writes.
        final Matrix<Construct2, String> dNuTable = new Matrix<>(dNu.getRowKeys().stream()
                .filter(dItems::contains)
                .collect(Collectors.toList()), commonColumns());

        AtomicInteger row = new AtomicInteger();

        points(dNu).forEach(point -> {
            final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                    .filter(p -> p.getType() == CalculationInput.MatrixType.NU)
                    .filter(p -> p.getPoints().contains(point))
                    .findFirst()
                    .orElse(null);

            // Cells of indicators outside the set are skipped, which keeps the counter aligned
            // with the filtered row keys.
            if (dItems.contains((dNu.getRowKey(point.getX())))) {
                if (freeParameter != null) {
                    double dEstimate = dNu.valueAt(point);
                    double dError = Math.sqrt(variances[freeParameter.getIndex()] / model.getSampleSize());
                    double dTValue = Math.abs(dEstimate / dError);
                    double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                    dNuTable.set(row.get(), 0, dEstimate);
                    dNuTable.set(row.get(), 1, dError);
                    dNuTable.set(row.get(), 2, dTValue);
                    dNuTable.set(row.get(), 3, dPValue);
                    row.incrementAndGet();
                } else if (hasValue(point, model.getNu().getMatrix())) {
                    double dEstimate = dNu.valueAt(point);

                    dNuTable.set(row.get(), 0, dEstimate);
                    dNuTable.set(row.get(), 1, Double.NaN);
                    dNuTable.set(row.get(), 2, Double.NaN);
                    dNuTable.set(row.get(), 3, Double.NaN);
                    row.incrementAndGet();
                }
            }
        });

        return dNuTable;
    }

    // alpha
    public Matrix<Model, String> alphaTable() {
        final Matrix<Model, String> dAlpha = output.getAlpha();
        // Every cell of the estimated Alpha matrix is visited, with rows keyed by all its row keys
        // and no indicator filter.
        final Matrix<Model, String> dAlphaTable = new Matrix<>(dAlpha.getRowKeys(), commonColumns());

        AtomicInteger row = new AtomicInteger();

        points(dAlpha).forEach(point -> {
            final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                    .filter(p -> p.getType() == CalculationInput.MatrixType.ALPHA)
                    .filter(p -> p.getPoints().contains(point))
                    .findFirst()
                    .orElse(null);

            if (freeParameter != null) {
                double dEstimate = dAlpha.valueAt(point);
                double dError = Math.sqrt(variances[freeParameter.getIndex()] / model.getSampleSize());
                double dTValue = Math.abs(dEstimate / dError);
                double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                dAlphaTable.set(row.get(), 0, dEstimate);
                dAlphaTable.set(row.get(), 1, dError);
                dAlphaTable.set(row.get(), 2, dTValue);
                dAlphaTable.set(row.get(), 3, dPValue);
                row.incrementAndGet();
            } else if (hasValue(point, model.getAlpha().getMatrix())) {
                double dEstimate = dAlpha.valueAt(point);

                dAlphaTable.set(row.get(), 0, dEstimate);
                dAlphaTable.set(row.get(), 1, Double.NaN);
                dAlphaTable.set(row.get(), 2, Double.NaN);
                dAlphaTable.set(row.get(), 3, Double.NaN);
                row.incrementAndGet();
            }
        });

        return dAlphaTable;
    }

    // beta
    public Matrix<Link<Construct3, Construct3>, String> betaTable() {
        final Matrix<Construct3, Construct3> dBetaTable = output.computeBetaTable();
        final List<Link<Construct3, Construct3>> dPathLinks = ListOps.edgePairs(model.getLvToLvModel());
        // Rows are the path links of the structural graph. Each cell is placed by looking up its
        // link rather than by a counter.
        final Matrix<Link<Construct3, Construct3>, String> dBeta = new Matrix<>(dPathLinks, commonColumns());

        points(dBetaTable).forEach(point -> {
            // each path's values go to its own row (the rows are sorted by caption, the matrix is not)
            final int row = dBeta.rowIndex(new Link<>(dBetaTable.getRowKey(point.getX()), dBetaTable.getColumnKey(point.getY()), true));
            final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                    .filter(p -> p.getType() == CalculationInput.MatrixType.BETA)
                    .filter(p -> p.getPoints().contains(point))
                    .findFirst()
                    .orElse(null);

            if (freeParameter != null) {
                double dEstimate = dBetaTable.valueAt(point);
                double dError = Math.sqrt(variances[freeParameter.getIndex()] / model.getSampleSize());
                double dTValue = Math.abs(dEstimate / dError);
                double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                dBeta.set(row, 0, dEstimate);
                dBeta.set(row, 1, dError);
                dBeta.set(row, 2, dTValue);
                dBeta.set(row, 3, dPValue);
            } else if (hasValue(point, model.getBeta().getMatrix())) {
                double dEstimate = dBetaTable.valueAt(point);

                dBeta.set(row, 0, dEstimate);
                dBeta.set(row, 1, Double.NaN);
                dBeta.set(row, 2, Double.NaN);
                dBeta.set(row, 3, Double.NaN);
            }
        });

        return dBeta;
    }

    // lambda
    public Matrix<Link<Construct2, Construct3>, String> lambdaTable() {
        final LoadingMatrix<Construct2, Construct3> dLoadings = model.getMvToLvModel();

        // Links are built first, one per positive loading entry, for indicators with incoming
        // connections sorted by caption.
        final ArrayList<Link<Construct2, Construct3>> dLinks = new ArrayList<>();
        model.getMvsWithIncomingConnection().stream()
                .sorted(Comparator.comparing(Model::getCaption))
                .forEach(i -> {
                    for (Construct3 col : dLoadings.getColumnKeys()) {
                        // Only positive specification entries make links here; negative entries
                        // are handled by betaLinkTable.
                        if (dLoadings.valueAt(i, col) > 0) {
                            dLinks.add(new Link<>(i, col, false));
                        }
                    }
                });

        final Matrix<Link<Construct2, Construct3>, String> dLambda = new Matrix<>(dLinks, commonColumns());

        // Values come from the estimated Lambda, whose columns are Model keys, and each cell is
        // mapped to its link by key.
        final Matrix<Construct2, Model> lambda = output.getLambda();
        points(lambda).forEach(point -> {
            final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                    .filter(p -> p.getType() == CalculationInput.MatrixType.LAMBDA)
                    .filter(p -> p.getPoints().contains(point))
                    .findFirst()
                    .orElse(null);

            Construct2 row = lambda.getRowKey(point.getX());
            Model col = lambda.getColumnKey(point.getY());
            // Linear search that compares keys by reference (==), so a link must hold the same key
            // objects as Lambda. A result of -1 means the cell has no link and is skipped.
            int dRow = IntStream.range(0, dLinks.size())
                    .filter(i -> dLinks.get(i).getLeft() == row && dLinks.get(i).getRight() == col)
                    .findFirst()
                    .orElse(-1);

            if (dRow > -1) {
                if (freeParameter != null) {
                    double dEstimate = output.getLambda().valueAt(point);
                    double dError = Math.sqrt(variances[freeParameter.getIndex()] / model.getSampleSize());
                    double dTValue = Math.abs(dEstimate / dError);
                    double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());

                    dLambda.set(dRow, 0, dEstimate);
                    dLambda.set(dRow, 1, dError);
                    dLambda.set(dRow, 2, dTValue);
                    dLambda.set(dRow, 3, dPValue);
                } else if (hasValue(point, model.getLambda().getMatrix())) {
                    // fixum
                    double dEstimate = output.getLambda().valueAt(point);

                    dLambda.set(dRow, 0, dEstimate);
                    dLambda.set(dRow, 1, Double.NaN);
                    dLambda.set(dRow, 2, Double.NaN);
                    dLambda.set(dRow, 3, Double.NaN);
                }
            }
        });

        return dLambda;
    }

    /**
     * Weight table for indicators without incoming connections: one link per negative loading
     * entry, filled from the estimated Beta matrix.
     */
    public Matrix<Link<Construct2, Construct3>, String> betaLinkTable() {
        final Set<Construct2> dConstructs = model.getMvsWithoutIncomingConnection();
        final LoadingMatrix<Construct2, Construct3> dLoadings = model.getMvToLvModel();

        final List<Link<Construct2, Construct3>> dLinks = new ArrayList<>();
        for (Construct2 row : dConstructs) {
            for (Construct3 col : dLoadings.getColumnKeys()) {
                // Negative specification entries mark these indicator-to-construct weights, the
                // counterpart of the positive entries read by lambdaTable.
                if (dLoadings.valueAt(row, col) < 0) {
                    dLinks.add(new Link<>(row, col, true));
                }
            }
        }

        final Matrix<Link<Construct2, Construct3>, String> dBeta = new Matrix<>(dLinks, commonColumns());

        // Beta holds these weights alongside the structural paths, so each cell must pass both the
        // indicator check and a link lookup before it is written.
        final Matrix<Model, Model> dBetaTable = output.getBeta();
        points(dBetaTable).forEach(point -> {
            final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                    .filter(p -> p.getType() == CalculationInput.MatrixType.BETA)
                    .filter(p -> p.getPoints().contains(point))
                    .findFirst()
                    .orElse(null);

            Object dConstruct = dBetaTable.getColumnKey(point.getX());
            // each weight's values go to its own row (the rows follow the indicators' order, the matrix does not)
            final int row = dBeta.rowIndex(new Link<>(dBetaTable.getRowKey(point.getX()), dBetaTable.getColumnKey(point.getY()), true));
            // Writes only when the lookup found a row, that is, an index above -1.
            if (dConstructs.contains(dConstruct) && row > -1) {
                if (freeParameter != null) {
                    double dEstimate = dBetaTable.valueAt(point);
                    double dError = Math.sqrt(variances[freeParameter.getIndex()] / model.getSampleSize());
                    double dTValue = Math.abs(dEstimate / dError);
                    double dPValue = ScaleStatistics.pValue(dTValue, model.getSampleSize());
                    dBeta.set(row, 0, dEstimate);
                    dBeta.set(row, 1, dError);
                    dBeta.set(row, 2, dTValue);
                    dBeta.set(row, 3, dPValue);
                } else if (hasValue(point, model.getBeta().getMatrix())) {
                    // fixum
                    double dEstimate = dBetaTable.valueAt(point);
                    dBeta.set(row, 0, dEstimate);
                    dBeta.set(row, 1, Double.NaN);
                    dBeta.set(row, 2, Double.NaN);
                    dBeta.set(row, 3, Double.NaN);
                }
            }
        });

        return dBeta;
    }

    /**
     * Dense indicator-by-construct view of the weights. It has the same keys as the Lambda table
     * and is filled from Beta cells by key, with no error columns.
     */
    public Matrix<Construct2, Construct3> betaMatrix() {
        Matrix<Construct2, Construct3> dLambda = output.computeLambdaTable();
        final Set<Construct2> dConstructs = model.getMvsWithoutIncomingConnection();
        final Matrix<Model, Model> dBeta = output.getBeta();

        // Cells that are never matched keep the new Matrix's initial content.
        final Matrix<Construct2, Construct3> dBetaTable = new Matrix<>(dLambda.getRowKeys(), dLambda.getColumnKeys());
        points(dBeta).forEach(point -> {
            if (dConstructs.contains(dBeta.getColumnKey(point.getX()))) {
                final CalculationInput.FreeParameter freeParameter = model.getFreeParameters().stream()
                        .filter(p -> p.getType() == CalculationInput.MatrixType.BETA)
                        .filter(p -> p.getPoints().contains(point))
                        .findFirst()
                        .orElse(null);

                // Free cells and finite fixed cells both write only the estimate; the two branches
                // differ only in how the cell qualifies.
                if (freeParameter != null) {
                    double dEstimate = dBeta.valueAt(point);

                    // The casts assume the Beta keys at these cells are an indicator and a
                    // construct; any other key type throws ClassCastException.
                    dBetaTable.setValue((Construct2) dBeta.getRowKey(point.getX()),
                            (Construct3) dBeta.getColumnKey(point.getY()),
                            dEstimate);
                } else if (hasValue(point, model.getBeta().getMatrix())) {
                    // fixum
                    double dEstimate = dBeta.valueAt(point);

                    dBetaTable.setValue((Construct2) dBeta.getRowKey(point.getX()),
                            (Construct3) dBeta.getColumnKey(point.getY()),
                            dEstimate);
                }
            }
        });

        return dBetaTable;
    }

    /** Every cell of the matrix, row by row. */
    private static List<MatrixPoint> points(Matrix<?, ?> matrix) {
        // Row-major order, so tables filled by a counter receive their rows in this order.
        List<MatrixPoint> points = new ArrayList<>();
        for (int row = 0; row < matrix.rows(); ++row) {
            for (int col = 0; col < matrix.columns(); ++col) {
                points.add(new MatrixPoint(row, col));
            }
        }
        return points;
    }

    /** The cells on the diagonal of a square matrix: one per variance. */
    private static List<MatrixPoint> diagonalPoints(Matrix<?, ?> matrix) {
        List<MatrixPoint> points = new ArrayList<>();
        // Uses the smaller dimension, so a non-square matrix yields only its leading diagonal.
        for (int i = 0; i < Math.min(matrix.rows(), matrix.columns()); ++i) {
            points.add(new MatrixPoint(i, i));
        }
        return points;
    }

    /** The sum of the diagonal entries. */
    private static double trace(Matrix<?, ?> matrix) {
        double sum = 0;
        for (double value : matrix.diagonal()) {
            sum += value;
        }
        return sum;
    }

    /**
     * Heterotrait-monotrait ratio of the given constructs (column indices of the loadings): the
     * mean correlation between the indicators of two constructs over the geometric mean of the
     * mean correlations among each construct's own indicators. Pairs with a construct of fewer
     * than two indicators stay 0.
     */
    private static Matrix<Construct3, Construct3> htmtOf(Matrix<Construct2, Construct2> covariance, List<Integer> constructs,
            LoadingMatrix<Construct2, Construct3> loadings) {
        // Labels are the loading matrix column keys at the kept indices, in filter order.
        List<Construct3> labels = constructs.stream().map(loadings::getColumnKey).collect(Collectors.toList());
        Matrix<Construct3, Construct3> result = new Matrix<>(labels, labels);
        double[] monotrait = new double[constructs.size()];
        for (int a = 0; a < constructs.size(); a++) {
            // The monotrait value is computed once per construct: the mean correlation over
            // distinct pairs of its own indicators.
            monotrait[a] = meanCorrelation(covariance, loadings.indicatorsOf(labels.get(a)), loadings.indicatorsOf(labels.get(a)), true);
        }
        for (int a = 0; a < constructs.size(); a++) {
            for (int b = 0; b < constructs.size(); b++) {
                // The diagonal is never written. Monotrait values 0.6 and 0.5 with a heterotrait
                // value of 0.4 give 0.4 / sqrt(0.3) ≈ 0.730.
                if (a != b && monotrait[a] > 0 && monotrait[b] > 0) {
                    // Heterotrait uses every indicator pair across the two constructs. Both (a, b)
                    // and (b, a) are computed, so the result is symmetric when the covariance is.
                    double heterotrait = meanCorrelation(covariance, loadings.indicatorsOf(labels.get(a)), loadings.indicatorsOf(labels.get(b)), false);
                    result.set(a, b, heterotrait / Math.sqrt(monotrait[a] * monotrait[b]));
                }
            }
        }
        return result;
    }

    /** The mean absolute correlation between two indicator sets; within one set, of distinct pairs. */
    private static double meanCorrelation(Matrix<Construct2, Construct2> covariance, List<Construct2> first, List<Construct2> second, boolean distinct) {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < first.size(); i++) {
            // With distinct set, j starts after i, so three indicators give the pairs (1,2), (1,3)
            // and (2,3). That case expects both lists to be the same, as in the htmtOf call that
            // passes one list twice.
            for (int j = distinct ? i + 1 : 0; j < second.size(); j++) {
                Construct2 x = first.get(i);
                Construct2 y = second.get(j);
                // The covariance becomes a correlation through the two variances, and the absolute
                // value keeps opposite signs from cancelling in the mean.
                sum += Math.abs(covariance.valueAt(x, y) / Math.sqrt(covariance.valueAt(x, x) * covariance.valueAt(y, y)));
                count++;
            }
        }
        // No pairs, as with one indicator and distinct set, gives 0 instead of 0/0.
        return count == 0 ? 0 : sum / count;
    }

    /**
     * Finite test on a specification matrix. A NaN or infinite entry produces no row in the
     * tables.
     */
    private <R, C> boolean hasValue(MatrixPoint point, Matrix<R, C> matrix) {
        return Double.isFinite(matrix.valueAt(point));
    }

    // ==========================================================
    // Commons
    // ==========================================================
    private List<String> commonColumns() {
        // Column order shared by every parameter table, matching their set(..., 0..3, ...) calls.
        final List<String> columns = new ArrayList<>();
        columns.add(Translation.CbsemBasicAlgorithm_parameter_estimates.translation());
        columns.add(Translation.CbsemBasicAlgorithm_standard_errors.translation());
        columns.add(Translation.BootstrappingAlgorithm_inner_model_t_values.translation());
        columns.add(Translation.BootstrappingAlgorithm_inner_model_p_values.translation());

        return columns;
    }

    /**
     * Row labels for thetaTable, in the order its two passes write: filtered diagonal keys, then
     * the off-diagonal free Theta parameters.
     */
    private List<String> labelsOfEstimates(Matrix<Construct2, Construct2> estimatedValues) {
        final Set<Construct2> dItems = model.getMvsWithIncomingConnection();

        final ArrayList<String> dRows = new ArrayList<>();

        // Theta
        estimatedValues.getRowKeys().stream()
                .filter(dItems::contains)
                .map(Construct2::toString)
                .forEach(dRows::add);

        // Plus free off-diagonal parameters
        model.getFreeParameters().stream()
                .filter(p -> p.getType() == CalculationInput.MatrixType.THETA)
                .map(p -> p.getPoints().get(0))
                .filter(p -> !p.isDiagonal())
                .map(p -> new Link<Construct2, Construct2>(estimatedValues.getRowKey(p.getX()), estimatedValues.getRowKey(p.getY()), false, true).toString())
                .forEach(dRows::add);

        return dRows;
    }

    /**
     * Row labels for parameterTable: the Construct3 keys of Psi, then the off-diagonal free Psi
     * parameters as links.
     */
    private List<String> labelsOfModel(Matrix<Model, Model> estimatedValues) {
        final ArrayList<String> dRows = new ArrayList<>();

        estimatedValues.getRowKeys().stream()
                .filter(m -> m instanceof Construct3)
                .map(Model::toString)
                .forEach(dRows::add);

        // Plus free off-diagonal parameters
        model.getFreeParameters().stream()
                .filter(p -> p.getType() == CalculationInput.MatrixType.PSI)
                .map(p -> p.getPoints().get(0))
                .filter(p -> !p.isDiagonal())
                .map(p -> new Link<Model, Model>(estimatedValues.getRowKey(p.getX()), estimatedValues.getRowKey(p.getY()), false, true).toString())
                .forEach(dRows::add);

        return dRows;
    }

    // ==========================================================
    // Normality Test (Mardia)
    // ==========================================================
    private Matrix<String, String> centeredData() {
        // S holds the inverse of the empirical covariance.
        Matrix<Construct2, Construct2> S = model.getSigmaEmpInv();
        assert model.getMvScores() != null;
        // Standardized raw scores, n rows by p indicators, scaled with the shared weighting
        // policy.
        Matrix<String, Construct2> rawData = model.getMvScores().standardized(true, false, false, weighting);
        Matrix<Construct2, String> Jgross = S.multiply(rawData.transpose());
        // X S^-1 X^T, an n-by-n matrix of Mahalanobis cross-products between cases. Its size grows
        // with the square of the row count, so 1,000 cases give 1,000,000 entries.
        Matrix<String, String> deltaKrz = rawData.multiply(Jgross);
        return deltaKrz;
    }

    /**
     * Skewness statistic: the sum of all cubed cross-products divided by 6n, later compared
     * against a chi-square.
     */
    private double mardiaSkewness(Matrix<String, String> deltaKrz) {
        double Gsum = 0.0;
        double n;
        assert model.getMvScores() != null;
        n = model.getMvScores().rows();
        double[] dKrz3D = deltaKrz.values();
        for (double pow3 : dKrz3D) {
            Gsum += Math.pow(pow3, 3);
        }
        double G = Gsum / (6 * n);
        return G;
    }

    /**
     * Kurtosis statistic from the diagonal, which holds each case's squared Mahalanobis distance.
     * It takes the mean of their squares minus the expected p(p+2)(N-1)/(N+1), scaled by sqrt(N /
     * (8p(p+2))) into a z value.
     */
    private double mardiaKurtosis(Matrix<String, String> deltaKrz) {
        assert model.getMvScores() != null;
        double N = model.getMvScores().rows();
        double p = model.getMvScores().columns();
        double Hsum = 0.0;
        double[] dKrz2D = deltaKrz.diagonal();
        for (double pow2 : dKrz2D) {
            Hsum += Math.pow(pow2, 2);
        }
        // For p = 3 the expected value is 15(N-1)/(N+1) and the scale is sqrt(N / 120).
        double H = ((Hsum / N) - (p * (p + 2) * (N - 1) / (N + 1))) * Math.sqrt(N / (8 * p * (p + 2)));
        return H;
    }

    public Matrix<String, String> mardiaTest() {
        assert model.getMvScores() != null;
        double p = model.getMvScores().columns();
        Matrix<String, String> deltaKrz = centeredData();
        double G = mardiaSkewness(deltaKrz);
        double H = mardiaKurtosis(deltaKrz);
        // Skewness degrees of freedom p(p+1)(p+2)/6, which is 10 for p = 3.
        double X = p * (p + 1) * (p + 2) / 6;
        double Pval = 0.0;
        double Hpval = 0.0;
        ChiSquaredDistribution chiSqu = new ChiSquaredDistribution(X);
        // Standard normal (mean 0, sd 1) for the kurtosis z value.
        NormalDistribution nd = new NormalDistribution();
        Pval = 1 - chiSqu.cumulativeProbability(G);
        // Two-sided normal p value of the kurtosis z; z = 1.96 gives about 0.05.
        Hpval = 2 * (1 - nd.cumulativeProbability(Math.abs(H)));
        // 2x2 result: rows skewness and kurtosis, columns statistic and p value.
        Matrix<String, String> output
                = new Matrix<>(
                        List.of(Translation.DataFileEditor_skewness.translation(), Translation.DataFileEditor_excess_kurtosis.translation()),
                        List.of(Translation.MultipleRegressionAlgorithm_test_statistic.translation(), Translation.MultipleRegressionAlgorithm_p_value.translation()));

        output.set(0, 0, G);
        output.set(0, 1, Pval);
        output.set(1, 0, H);
        output.set(1, 1, Hpval);
        output.setTitle(Translation.CbsemBasicAlgorithm_mardias_multivariate_normality_test);
        return output;
    }

    /**
     * Root function for the solver: the noncentral chi-square CDF at the observed statistic, for
     * noncentrality t, minus a target probability.
     */
    private static class NoncentralityFunction implements UnivariateFunction {

        /**
         * Holds the observed chi-square at which the CDF is evaluated; the noncentrality is the
         * argument t of value.
         */
        double lambda;
        double df;
        /**
         * The probability the CDF must reach: 0.95 for the lower bound and 0.05 for the upper.
         */
        double target;

        public NoncentralityFunction(double lambda, double df, double target) {
            this.lambda = lambda;
            this.df = df;
            this.target = target;
        }

        @Override
        public double value(double t) {
            // SSJ's cdf(nu, lambda, x) takes the degrees of freedom, the noncentrality t, then the
            // observed value. The CDF falls as t grows, which gives the solver its sign change.
            return ChiSquareNoncentralDist.cdf(this.df, t, this.lambda) - this.target;
        }
    }

    /**
     * Turns a chi-square and its df into an RMSEA confidence interval. It finds the
     * noncentralities at which the observed value sits at the 95th and the 5th percentile, then
     * maps each to sqrt(t / (N df)). The parameter named lambda is the observed statistic.
     */
    private double[] noncentralBounds(double lambda, double df, double sampleSize, double alpha) {
        double[] bounds = {0, 0};

        double lowerP = alpha / 2;
        double upperP = 1 - alpha / 2;

        double lower = 0;
        double upper = 0;

        // The lower bound targets upperP: the noncentrality under which the observed value sits
        // exactly at the 95th percentile.
        NoncentralityFunction lowerF = new NoncentralityFunction(lambda, df, upperP);
        NoncentralityFunction upperF = new NoncentralityFunction(lambda, df, lowerP);

        BrentSolver solver = new BrentSolver();

        // Searches [0, chi2] only when df >= 1 and the function changes sign there. If even the
        // central distribution puts the observed value below its 95th percentile, the lower bound
        // is 0.
        if (!(df < 1) && !(lowerF.value(0) < 0) && !(lowerF.value(lambda) > 0)) {
            int max_iterations = 1000;
            lower = solver.solve(max_iterations, lowerF, 0, lambda);
            // Noncentrality to RMSEA units: t = 2 with N = 200 and df = 8 gives sqrt(2 / 1600) ≈
            // 0.035.
            lower = Math.sqrt(lower / (sampleSize * df));
        } else {
            lower = 0;
        }

        // The upper search limit is the larger of N and 4 * chi2, so 200 for chi2 = 10 and N =
        // 200.
        double max = Math.max(sampleSize, lambda * 4);

        // Needs a sign change on [0, max]. Without one, or with df below 1, the upper bound is NaN
        // rather than 0.
        if (!(df < 1) && !(upperF.value(max) > 0) && !(upperF.value(0) < 0)) {
            int max_iterations = 1000;
            // Up to 1000 evaluations, at BrentSolver's default accuracy.
            upper = solver.solve(max_iterations, upperF, 0, max);
            upper = Math.sqrt(upper / (sampleSize * df));
        } else {
            upper = Double.NaN;
        }

        bounds[0] = lower;
        bounds[1] = upper;

        return bounds;
    }

    public Matrix<UserRating, UserRating> impliedCovarianceSquared() {
        // Element-wise squares of Psi and Theta, so each result cell is the square of the matching
        // estimate, not a matrix product.
        Matrix<Model, Model> psi = output.getPsi().multiplyElements(output.getPsi());
        Matrix<Construct2, Construct2> theta = output.getTheta().multiplyElements(output.getTheta());

        return impliedCovarianceFrom(psi, theta);
    }

    public Matrix<UserRating, UserRating> impliedCovariance() {
        Matrix<Model, Model> psi = output.getPsi();
        Matrix<Construct2, Construct2> theta = output.getTheta();

        return impliedCovarianceFrom(psi, theta);
    }

    /**
     * Combined error-term matrix: the error terms of constructs first, then those of indicators,
     * each listed only when its node has an error term.
     */
    private Matrix<UserRating, UserRating> impliedCovarianceFrom(Matrix<Model, Model> psi, Matrix<Construct2, Construct2> theta) {
        final List<UserRating> labels = new ArrayList<>();

        AdjacencyMatrix<Construct3> innerModel = model.getLvErrorTermCorrelations();
        final List<Construct3> inner = innerModel.getNodes().stream()
                .filter(c -> c.getErrorTerm() != null)
                .collect(Collectors.toList());
        inner.stream()
                .map(Construct3::getErrorTerm)
                .forEach(labels::add);

        AdjacencyMatrix<Construct2> outerModel = model.getMvErrorTermCorrelations();
        final List<Construct2> outer = outerModel.getNodes().stream()
                .filter(m -> m.getErrorTerm() != null)
                .collect(Collectors.toList());
        outer.stream()
                .map(Construct2::getErrorTerm)
                .forEach(labels::add);

        Matrix<UserRating, UserRating> matrix = new Matrix<>(labels, labels);

        // Only the diagonal and the connected pairs are taken over
        for (Construct3 row : inner) {
            for (Construct3 col : inner) {
                if (row.equals(col) || innerModel.hasEdge(row, col)) {
                    // Psi is looked up by construct keys but written under their error-term keys.
                    matrix.setValue(row.getErrorTerm(),
                            col.getErrorTerm(),
                            psi.valueAt(row, col));
                }
            }
        }

        // Indicator error terms are filled from Theta in the same way. No cells between a
        // construct term and an indicator term are set.
        for (Construct2 row : outer) {
            for (Construct2 col : outer) {
                if (row.equals(col) || outerModel.hasEdge(row, col)) {
                    matrix.setValue(row.getErrorTerm(),
                            col.getErrorTerm(),
                            theta.valueAt(row, col));
                }
            }
        }

        return matrix;
    }

    /**
     * Takes the construct block of a residual matrix: the diagonal plus the pairs with an edge in
     * the construct error-term graph, keyed by constructs instead of error terms.
     */
    public Matrix<Construct3, Construct3> mapToConstructs(Matrix<Model, Model> residual) {
        AdjacencyMatrix<Construct3> innerModel = model.getLvErrorTermCorrelations();
        final List<Construct3> inner = innerModel.getNodes().stream()
                .filter(c -> c.getErrorTerm() != null)
                .collect(Collectors.toList());

        Matrix<Construct3, Construct3> matrix = new Matrix<>(inner, inner);

        // Only the diagonal and the connected pairs are taken over
        for (Construct3 row : inner) {
            for (Construct3 col : inner) {
                if (row.equals(col) || innerModel.hasEdge(row, col)) {
                    matrix.setValue(row, col, residual.valueAt(row, col));
                }
            }
        }

        return matrix;
    }

    /**
     * Standardized scores times Theta^-1 Lambda (Lambda^T Theta^-1 Lambda)^-1, the transpose of
     * the Bartlett score weights. Any exception thrown while inverting or multiplying returns
     * null, so callers must handle null.
     */
    public Matrix<String, Construct3> impliedTermA() {
        Matrix<String, Construct2> x = model.getMvScores();
        // Checked only when assertions are enabled. Otherwise a null score matrix fails at the
        // standardized call inside the try and the method returns null.
        assert x != null;

        try {
            Matrix<Construct2, Construct2> thetaInv = output.getTheta().inverse();
            Matrix<Construct2, Construct3> lambda = output.computeLambdaTable();
            Matrix<Construct2, Construct3> innerSep1
                    = thetaInv.multiply(lambda.multiply(lambda.transpose().multiply(thetaInv.multiply(lambda))
                    .inverse()));

            return x.standardized(true, false, false, weighting).multiply(innerSep1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Weights Sigma-hat^-1 Lambda A^T, obtained as the transpose of A Lambda^T Sigma-hat^-1. With
     * A the latent covariance, these are regression-method score weights. Any exception returns
     * null.
     */
    public Matrix<String, Construct3> impliedTermB(Matrix<Construct3, Construct3> a) {
        try {
            Matrix<String, Construct2> x = model.getMvScores();
            assert x != null;

            Matrix<Construct2, Construct3> lambda = output.computeLambdaTable();

            Matrix<Construct2, Construct2> omegaInv = output.getSigmaHatInv();
            Matrix<Construct3, Construct2> transposedWeights = a.multiply(lambda.transpose().multiply(omegaInv));
            Matrix<Construct2, Construct3> weights = transposedWeights.transpose();

            return x.standardized(true, false, false, weighting).multiply(weights);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Standardized scores times S^1/2 S^1/2 Lambda A^1/2 ((Lambda A^1/2)^T S (Lambda A^1/2))^-1/2
     * A^1/2, with each root taken by MatrixOps.sqrtMatrix. Any exception returns null.
     */
    public Matrix<String, Construct3> impliedTermC(Matrix<Construct3, Construct3> a) {
        try {
            Matrix<String, Construct2> x = model.getMvScores();
            assert x != null;

            Matrix<Construct2, Construct3> lambda = output.computeLambdaTable();
            Matrix<Construct2, Construct2> sigma = model.getSampleCovariance();
            Matrix<Construct2, Construct2> sigmaHalf = MatrixOps.sqrtMatrix(sigma);
            Matrix<Construct2, Construct3> lambdaA = lambda.multiply(MatrixOps.sqrtMatrix(a));

            Matrix<Construct3, Construct3> innerSep2
                    = lambdaA.transpose().multiply(sigma.multiply(lambdaA));
            // Inverse first, then the square root, giving the inverse square root of the middle
            // product.
            innerSep2 = MatrixOps.sqrtMatrix(innerSep2.inverse());
            Matrix<Construct2, Construct3> innerSep1 = lambdaA.multiply(innerSep2);
            Matrix<Construct3, Construct3> innerSep0 = MatrixOps.sqrtMatrix(a);

            return x.standardized(true, false, false, weighting)
                    .multiply(sigmaHalf.multiply(sigmaHalf.multiply(innerSep1)
                            .multiply(innerSep0)));
        } catch (Exception e) {
            return null;
        }
    }
}
