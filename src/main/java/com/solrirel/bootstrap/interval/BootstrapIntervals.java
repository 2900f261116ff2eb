/*
 * Builds bootstrap confidence-interval tables from a matrix of original estimates and a bootstrap
 * result. Each public method first derives a bias matrix (bootstrap mean minus estimate) and a
 * five-column header list, then fills one result row per selected cell with estimate, mean, bias,
 * lower bound and upper bound. The bounds come from computeBounds, which picks bias-corrected
 * percentile, accelerated percentile or Student t according to the requested method. Cells whose
 * estimate fails isValid get no interval row.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.licensing9.Translation;
import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solrirel.math.util.Distributions.normalCdf;
import static com.solrirel.math.util.Distributions.normalQuantile;
import static com.solrirel.math.util.Distributions.studentTQuantile;
import static com.solrirel.core.NumberChecks.isValid;

/**
 * Confidence interval computation methods from bootstrap sampling.
 */
class BootstrapIntervals {
    
    /**
     * Compute confidence intervals for given entity pairs.
     *
     * @param bootstrapResult Bootstrap test results
     * @param estimate Original data estimates
     * @param pairs List of entity pairs (rows/columns to compute CI for)
     * @param confidenceIntervalMethod Confidence interval method
     * @param tailType Tail type
     * @param alpha Significance level
     * @return CI matrix, Links being pairs
     */
    public <R, C> Matrix<Link<R, C>, String> computeIntervals(
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> estimate,
            List<Link<R, C>> pairs,
            ConfidenceIntervalMethod confidenceIntervalMethod,
            TailType tailType,
            double alpha) {
        // The pair rows are later looked up in estimate by key, but mean and bias are read at the
        // same indices, so mean must share estimate's row and column order.
        Matrix<R, C> mean = bootstrapResult.getMean();
        Matrix<R, C> bias = subtractMatrices(mean, estimate);
        
        // The header order fixes the column order used by every set call below: 0 estimate, 1
        // mean, 2 bias, 3 lower bound, 4 upper bound.
        List<String> headers = buildIntervalHeaders(alpha, tailType);
        Matrix<Link<R, C>, String> result = new Matrix<>(pairs, headers);
        MatrixBuilder<Link<R, C>, String> builder = MatrixBuilder.of(result);
        
        for (int i = 0; i < result.rows(); i++) {
            Link<R, C> pair = result.getRowKey(i);
            // Each Link is resolved to a cell by its left key as row and its right key as column
            // in estimate.
            int row = estimate.rowIndex(pair.getLeft());
            int col = estimate.columnIndex(pair.getRight());
            
            double[] ci = new double[]{0, 0};
            double basValue = estimate.get(row, col);
            
            if (isValid(basValue)) {
                ci = computeBounds(row, col, bias, bootstrapResult, mean, estimate,
                        confidenceIntervalMethod, tailType, alpha);
                
                result.set(i, 0, basValue);
                result.set(i, 1, mean.get(row, col));
                result.set(i, 2, bias.get(row, col));
                result.set(i, 3, ci[0]);
                result.set(i, 4, ci[1]);
            } else {
                // rows without a valid estimate are dropped from the result
                builder.removeRow(i);
            }
        }
        
        // Rows are only marked for removal inside the loop; the trimmed matrix exists only once
        // the builder is built, so the loop's indices stay tied to the unmodified result.
        result = builder.build();
        return result;
    }
    
    /**
     * Compute confidence intervals for each row.
     *
     * @param bootstrapResult Bootstrap test results
     * @param estimate Original data estimates
     * @param confidenceIntervalMethod Confidence interval method
     * @param tailType Tail type
     * @param alpha Significance level
     * @return Each row's CI matrix
     */
    public <R, C> Matrix<R, String> computeRowIntervals(
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> estimate,
            ConfidenceIntervalMethod confidenceIntervalMethod,
            TailType tailType,
            double alpha) {
        Matrix<R, C> mean = bootstrapResult.getMean();
        Matrix<R, C> bias = subtractMatrices(mean, estimate);
        
        List<String> headers = buildIntervalHeaders(alpha, tailType);
        Matrix<R, String> result = new Matrix<>(estimate.getRowKeys(), headers);
        MatrixBuilder<R, String> builder = MatrixBuilder.of(result);
        
        // Only column 0 of estimate is read, so this suits a single-column estimate with one
        // interval per row key.
        for (int i = 0; i < result.rows(); i++) {
            double[] ci = new double[]{0, 0};
            double basValue = estimate.get(i, 0);
            
            if (isValid(basValue)) {
                ci = computeBounds(i, 0, bias, bootstrapResult, mean, estimate,
                        confidenceIntervalMethod, tailType, alpha);
                
                result.set(i, 0, basValue);
                result.set(i, 1, mean.get(i, 0));
                result.set(i, 2, bias.get(i, 0));
                result.set(i, 3, ci[0]);
                result.set(i, 4, ci[1]);
            } else {
                builder.removeRow(i);
            }
        }
        
        result = builder.build();
        return result;
    }
    
    /**
     * Compute confidence intervals for labeled matrix, one result row per valid cell.
     */
    public <E> Matrix<String, String> computeLabeledIntervals(
            BootstrapResult<String, E> bootstrapResult,
            Matrix<String, E> estimate,
            ConfidenceIntervalMethod confidenceIntervalMethod,
            TailType tailType,
            double alpha) {
        Matrix<String, E> mean = bootstrapResult.getMean();
        Matrix<String, E> bias = subtractMatrices(mean, estimate);
        
        List<String> headers = buildIntervalHeaders(alpha, tailType);
        // Starts with no rows and grows by appending one single-row matrix per valid cell.
        Matrix<String, String> result = new Matrix<>(List.of(), headers);
        
        for (int i = 0; i < estimate.rows(); i++) {
            for (int j = 0; j < estimate.columns(); j++) {
                double[] ci = new double[]{0, 0};
                double basValue = estimate.get(i, j);
                
                if (isValid(basValue)) {
                    ci = computeBounds(i, j, bias, bootstrapResult, mean, estimate,
                            confidenceIntervalMethod, tailType, alpha);
                    
                    // The row label is the column key, a space, then the row key, so a cell in row
                    // "a" and column "x" becomes "x a".
                    Matrix<String, String> dataRow = new Matrix<String, String>(
                            List.of(estimate.getColumnKey(j).toString()
                                + " " + estimate.getRowKey(i).toString()), headers);
                    dataRow.set(0, 0, basValue);
                    dataRow.set(0, 1, mean.get(i, j));
                    dataRow.set(0, 2, bias.get(i, j));
                    dataRow.set(0, 3, ci[0]);
                    dataRow.set(0, 4, ci[1]);
                    
                    // appendRows returns a matrix that is reassigned here, so the result only
                    // grows through this assignment.
                    result = result.appendRows(dataRow);
                }
            }
        }
        
        return result;
    }
    
    // ========== Internal methods ==========
    
    /**
     * Build CI headers.
     */
    private List<String> buildIntervalHeaders(double alpha, TailType tailType) {
        // A two-tailed interval splits alpha over both tails; for alpha 0.05 the bound headers are
        // built from 2.5 and 97.5 followed by "%", while one-tailed gives 5 and 95.
        double newAlpha = alpha / (tailType == TailType.ONE_TAILED ? 1 : 2);
        List<String> headers = new ArrayList<>();
        headers.add(Translation.BootstrappingAlgorithm_original_sample.translation());
        headers.add(Translation.BootstrappingAlgorithm_sample_mean.translation());
        headers.add(Translation.BootstrappingAlgorithm_bias.translation());
        headers.add(newAlpha * 100 + "%");
        headers.add((1 - newAlpha) * 100 + "%");
        return headers;
    }
    
    /**
     * Subtract matrices (mean - estimate).
     */
    private <R, C> Matrix<R, C> subtractMatrices(
            Matrix<R, C> mean,
            Matrix<R, C> estimate) {
        // The bias matrix takes mean's keys, and estimate is indexed by mean's positions, so
        // estimate needs at least mean's dimensions in the same order.
        Matrix<R, C> bias = new Matrix<R, C>(mean.getRowKeys(), mean.getColumnKeys());
        for (int i = 0; i < mean.getRowKeys().size(); i++) {
            for (int j = 0; j < mean.getColumnKeys().size(); j++) {
                double biasValue = mean.get(i, j) - estimate.get(i, j);
                bias.set(i, j, biasValue);
            }
        }
        return bias;
    }
    
    /**
     * Compute bounds for single CI; returns {lower, upper}.
     */
    private <R, C> double[] computeBounds(
            int row,
            int col,
            Matrix<R, C> bias,
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> mean,
            Matrix<R, C> estimate,
            ConfidenceIntervalMethod confidenceIntervalMethod,
            TailType tailType,
            double alpha) {
        // If the method matches none of the three branches, both bounds stay 0.
        double min = 0;
        double max = 0;
        int B = bootstrapResult.getSamples();
        double[] ci = new double[2];
        
        if (confidenceIntervalMethod == ConfidenceIntervalMethod.PERCENTILE_BC) {
            double[] values = bootstrapResult.getSampleValues(row, col);
            // The sorted sample values are indexed directly as order statistics by both
            // bias-corrected branches.
            Arrays.parallelSort(values);
            
            // number of bootstrap values below the original estimate
            int k = 0;
            for (double value : values) {
                if (value < estimate.get(row, col)) {
                    k++;
                }
            }
            
            // z0 is the bias correction: when half of B samples fall below the estimate, k/B is
            // 0.5 and z0 is 0, giving plain percentile bounds.
            double z0 = normalQuantile((double) k / B);
            
            // Worked example with B 1000, z0 0 and two-tailed alpha 0.05: normalQuantile(0.025) is
            // about -1.96, the CDF of 1.96 is about 0.975, so t1 is 975 and the upper bound is
            // values[974].
            int t1 = (int) Math.floor(B * normalCdf(2 * z0
                    - normalQuantile(alpha / (tailType == TailType.ONE_TAILED ? 1 : 2))));
            if (t1 > B) {
                t1 = B;
            }
            // Clamping t1 to at most B and at least 1 keeps the index within 0 to B-1 even when
            // the CDF is near 0 or 1.
            max = values[Math.max(1, t1) - 1];
            
            // For the same example the lower quantile is about 0.025, giving ceil(25) - 1 = 24, so
            // the lower bound is values[24]; the max with 0 guards an index below zero.
            int t2 = Math.max(0, (int) Math.ceil(B * normalCdf(2 * z0
                    - normalQuantile(1 - alpha / (tailType == TailType.ONE_TAILED ? 1 : 2)))) - 1);
            min = values[t2];
            
        } else if (confidenceIntervalMethod == ConfidenceIntervalMethod.PERCENTILE_BCA) {
            double[] values = bootstrapResult.getSampleValues(row, col);
            Arrays.parallelSort(values);
            
            int k = 0;
            for (double value : values) {
                if (value < estimate.get(row, col)) {
                    k++;
                }
            }
            
            // sum1 and sum2 are the third and second powers of each sample's deviation from the
            // bootstrap mean, read sample by sample through getSampleValue.
            double sum1 = 0;
            double sum2 = 0;
            for (int i = 0; i < B; i++) {
                double diff = (mean.get(row, col) - bootstrapResult.getSampleValue(row, col, i));
                sum1 += Math.pow(diff, 3);
                sum2 += Math.pow(diff, 2);
            }
            
            // acceleration from the skewness of the bootstrap values
            double acc = sum1 / (6 * Math.pow(sum2, 3.0 / 2));
            double z0 = normalQuantile((double) k / B);
            double za = normalQuantile(alpha / (tailType == TailType.ONE_TAILED ? 1 : 2));
            
            // The upper bound comes from za, the lower tail quantile, shifted by z0 and scaled by
            // acc; the clamping and indexing then follow the bias-corrected branch.
            int t1 = (int) Math.floor(B * normalCdf(z0 - (za - z0) / (1 + acc * (za - z0))));
            if (t1 > B) {
                t1 = B;
            }
            max = values[Math.max(1, t1) - 1];
            
            double zn = normalQuantile(1 - alpha / (tailType == TailType.ONE_TAILED ? 1 : 2));
            
            // The lower bound uses zn, the upper tail quantile, and its index is kept at 0 or more
            // the same way as above.
            int t2 = Math.max(0, (int) Math.ceil(B * normalCdf(z0 - (zn - z0) / (1 + acc * (zn - z0)))) - 1);
            min = values[t2];
            
        } else if (confidenceIntervalMethod == ConfidenceIntervalMethod.STUDENT_T) {
            double sum = 0;
            for (int i = 0; i < B; i++) {
                sum += Math.pow(bootstrapResult.getSampleValue(row, col, i) - mean.get(row, col), 2);
            }
            // The standard deviation of the bootstrap values uses B - 1 as denominator.
            double sd = Math.sqrt(sum / (B - 1));
            
            // The centre is estimate minus bias, that is 2 times the estimate minus the mean; for
            // estimate 10 and mean 10.4 the bias is 0.4 and the centre 9.6.
            max = estimate.get(row, col) - bias.get(row, col)
                    + (studentTQuantile(alpha * (tailType == TailType.TWO_TAILED ? 1 : 2), B) * sd);
            // The lower bound subtracts the same quantile times sd that the upper bound adds, so
            // this interval is symmetric about the centre.
            min = estimate.get(row, col) - bias.get(row, col)
                    - (studentTQuantile(alpha * (tailType == TailType.TWO_TAILED ? 1 : 2), B) * sd);
        }
        
        // The array is returned as {lower, upper}, and callers store index 0 and 1 in columns 3
        // and 4.
        ci[0] = min;
        ci[1] = max;
        return ci;
    }
}
