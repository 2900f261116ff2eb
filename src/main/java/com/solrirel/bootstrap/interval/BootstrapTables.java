/*
 * Builds bootstrap statistics tables with one row per estimate and the five columns named by
 * statisticColumnNames. The interval method, the tail type and the confidence level are fixed when
 * the object is made. Seven public methods only hand those settings, with the bootstrap result and
 * the estimate, to a new BootstrapIntervalCalculator, BootstrapTableBuilder or BootstrapIntervals.
 * The last three compute their table here: means and standard deviations come from the bootstrap
 * result, t values from MatrixOps, and p values from those t values. Each row or cell is then
 * copied in unless its original estimate fails NumberChecks.isValid.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.api.settings.TailType;
import com.solrirel.api.settings.bootstrapping.ConfidenceIntervalMethod;
import com.solrirel.license.client.Model;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.core.MatrixOps;
import com.solrirel.core.NumberChecks;
import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;

import java.util.ArrayList;
import java.util.List;

public class BootstrapTables {

    /**
     * Column positions used by every statistics table built here. They follow the order of
     * statisticColumnNames.
     */
    public static final int COL_ORIGINAL_SAMPLE = 0;
    public static final int COL_SAMPLE_MEAN = 1;
    public static final int COL_STANDARD_DEVIATION = 2;
    public static final int COL_T_STATISTIC = 3;
    public static final int COL_P_VALUE = 4;

    /**
     * Only the delegating methods receive it; the three tables computed in this class use neither
     * it nor confidenceLevel.
     */
    private final ConfidenceIntervalMethod confidenceIntervalMethod;
    /** Its getNumber() is the value passed to pValues. */
    private final TailType tailType;
    private final double confidenceLevel;

    /**
     * Nothing is checked here, so any setting reaches the delegates as given; the final fields fix
     * all three for the object's life.
     */
    public BootstrapTables(ConfidenceIntervalMethod confidenceIntervalMethod, TailType tailType, double confidenceLevel) {
        this.confidenceIntervalMethod = confidenceIntervalMethod;
        this.tailType = tailType;
        this.confidenceLevel = confidenceLevel;
    }

    /**
     * A new BootstrapIntervalCalculator is made on each call. This form keys rows by the Links in
     * list, bootstrapRows keys them by the estimate's own rows, and bootstrapTextRows by String
     * labels.
     */
    public <R extends Model, C extends Model> Matrix<Link<R, C>, String> bootstrapRowsByLabel(
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> estimate,
            List<Link<R, C>> list) {
        return new BootstrapIntervalCalculator().bootstrapMatrix(bootstrapResult, estimate, list,
                confidenceIntervalMethod, tailType, confidenceLevel);
    }

    public <R, C> Matrix<R, String> bootstrapRows(
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> estimate) {
        return new BootstrapIntervalCalculator().bootstrapVector(bootstrapResult, estimate,
                confidenceIntervalMethod, tailType, confidenceLevel);
    }

    public <E> Matrix<String, String> bootstrapTextRows(
            BootstrapResult<String, E> bootstrapResult,
            Matrix<String, E> estimate) {
        return new BootstrapIntervalCalculator().bootstrapLabeled(bootstrapResult, estimate,
                confidenceIntervalMethod, tailType, confidenceLevel);
    }

    /**
     * Unlike the other table methods, this one ignores the interval method, the tail type and the
     * confidence level.
     */
    public <E> Matrix<E, String> bootstrapTextTable(
            BootstrapResult<E, String> bootstrapResult,
            Matrix<E, String> estimate) {
        return new BootstrapTableBuilder().buildBootstrapTable(bootstrapResult, estimate);
    }

    /**
     * Same three row shapes and settings as the calculator methods above, but the work goes to a
     * new BootstrapIntervals object.
     */
    public <R extends Model, C extends Model> Matrix<Link<R, C>, String> bootstrapCellsWithLabels(
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> estimate,
            List<Link<R, C>> list) {
        return new BootstrapIntervals().computeIntervals(bootstrapResult, estimate, list,
                confidenceIntervalMethod, tailType, confidenceLevel);
    }

    public <R, C> Matrix<R, String> bootstrapCells(
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> estimate) {
        return new BootstrapIntervals().computeRowIntervals(bootstrapResult, estimate,
                confidenceIntervalMethod, tailType, confidenceLevel);
    }

    public <E> Matrix<String, String> bootstrapTextCells(
            BootstrapResult<String, E> bootstrapResult,
            Matrix<String, E> estimate) {
        return new BootstrapIntervals().computeLabeledIntervals(bootstrapResult, estimate,
                confidenceIntervalMethod, tailType, confidenceLevel);
    }

    /**
     * Reads only the first column of estimate, and label i pairs with row i. A row whose original value
     * fails NumberChecks.isValid is dropped, so the result can have fewer rows than labels, or
     * none.
     */
    public <R, C> Matrix<R, String> bootstrapWithFilter(BootstrapResult<R, C> bootstrapResult, Matrix<R, C> estimate) {
        // Both come from the bootstrap result and are read below by position, row i and column 0,
        // in step with the estimate.
        Matrix means = bootstrapResult.getMean();
        Matrix standardDeviations = bootstrapResult.getStandardDeviations();
        // Each t value pairs an original estimate cell with the standard deviation in the same
        // cell.
        Matrix tStatistics = MatrixOps.tStatistics(estimate, standardDeviations);
        // The p values need the t values just computed, the tail count from tailType and the
        // number of samples, so this line must follow the previous one.
        Matrix pValues = MatrixOps.pValues(estimate, tStatistics, tailType.getNumber(), bootstrapResult.getSamples());
        // Row labels come from the bootstrap result, not from estimate, so estimate and the four
        // statistic matrices must have at least as many rows as there are labels.
        List list = bootstrapResult.getLabels();
        Matrix table = new Matrix<>(list, statisticColumnNames());
        // The loop fills table and marks dropped rows on the builder by the same original index i;
        // only build() returns the result.
        MatrixBuilder builder = MatrixBuilder.of(table);
        for (int i = 0; i < list.size(); i++) {
            double original = estimate.get(i, 0);
            // Example: labels a, b and c, where only b's original fails isValid. Rows a and c get
            // their five values, b is removed, and the returned table has two rows.
            if (NumberChecks.isValid(original)) {
                table.set(i, COL_ORIGINAL_SAMPLE, original);
                table.set(i, COL_SAMPLE_MEAN, means.get(i, 0));
                table.set(i, COL_STANDARD_DEVIATION, standardDeviations.get(i, 0));
                table.set(i, COL_T_STATISTIC, tStatistics.get(i, 0));
                table.set(i, COL_P_VALUE, pValues.get(i, 0));
            }else {
                builder.removeRow(i);
            }
        }
        return builder.build();
    }

    /**
     * The left and right of each Link pick a cell by label in estimate and in the four statistic
     * matrices. A link whose original cell is invalid is dropped.
     */
    public <R extends Model, C> Matrix<Link<R, C>, String> bootstrapCellsByLabel(
            BootstrapResult<R, C> bootstrapResult,
            Matrix<R, C> estimate,
            List<Link<R, C>> list) {
        Matrix means = bootstrapResult.getMean();
        Matrix standardDeviations = bootstrapResult.getStandardDeviations();
        Matrix tStatistics = MatrixOps.tStatistics(estimate, standardDeviations);
        Matrix pValues = MatrixOps.pValues(estimate, tStatistics, tailType.getNumber(), bootstrapResult.getSamples());
        // One row per link, in list order, with the five statistic columns.
        Matrix table = new Matrix<>(list, statisticColumnNames());
        MatrixBuilder builder = MatrixBuilder.of(table);
        for (int i = 0; i < table.rows(); i++) {
            Link link = (Link) table.getRowKey(i);
            // Left and right serve as row and column labels; the cast means the left of every link
            // must be a Model.
            Model rowKey = (Model) link.getLeft();
            Object o = link.getRight();
            // The original is looked up twice, once for the test and once to store it, both times
            // by label rather than by position.
            if (NumberChecks.isValid(((Matrix) estimate).valueAt(rowKey, (C) o))) {
                table.set(i, COL_ORIGINAL_SAMPLE, ((Matrix) estimate).valueAt(rowKey, (C) o));
                table.set(i, COL_SAMPLE_MEAN, means.valueAt(rowKey, o));
                table.set(i, COL_STANDARD_DEVIATION, standardDeviations.valueAt(rowKey, o));
                table.set(i, COL_T_STATISTIC, tStatistics.valueAt(rowKey, o));
                table.set(i, COL_P_VALUE, pValues.valueAt(rowKey, o));
            }else {
                builder.removeRow(i);
            }
        }
        return builder.build();
    }

    /**
     * Builds one output row per valid cell, labelled as the column label then the row label. For
     * example, rows A and B with columns X and Y, where only B/Y is invalid, give the rows "X A",
     * "Y A" and "X B".
     */
    public <E> Matrix<String, String> bootstrapTextPairs(
            BootstrapResult<String, E> bootstrapResult,
            Matrix<String, E> estimate) {
        Matrix means = bootstrapResult.getMean();
        Matrix standardDeviations = bootstrapResult.getStandardDeviations();
        Matrix tStatistics = MatrixOps.tStatistics(estimate, standardDeviations);
        Matrix pValues = MatrixOps.pValues(estimate, tStatistics, tailType.getNumber(), bootstrapResult.getSamples());
        List list = statisticColumnNames();
        // Filled in the label pass below; its size fixes the row count of the new table.
        List rowLabels = new ArrayList();
        for (String s : estimate.getRowKeys()) {
            for (Object o : estimate.getColumnKeys()) {
                // The label pass looks cells up by key through valueAt, while the filling pass
                // reads by position through get. Both therefore rely on getRowKeys and
                // getColumnKeys listing keys in position order.
                if (NumberChecks.isValid(estimate.valueAt(s, (E) o))) {
                    // Two different cells can join to the same text, for example column X with row
                    // "A B" and column "X A" with row B.
                    rowLabels.add(o.toString() + " " + s.toString());
                }
            }
        }
        // The filling pass must visit cells in the same row-major order and use the same validity
        // test as the label pass. Otherwise values land under the wrong label. The counter i
        // advances only on valid cells.
        Matrix table = new Matrix<>(rowLabels, list);
        int i = 0;
        for (int i1 = 0; i1 < estimate.rows(); i1++) {
            for (int i2 = 0; i2 < estimate.columns(); i2++) {
                double original = estimate.get(i1, i2);
                if (NumberChecks.isValid(original)) {
                    table.set(i, COL_ORIGINAL_SAMPLE, original);
                    table.set(i, COL_SAMPLE_MEAN, means.get(i1, i2));
                    table.set(i, COL_STANDARD_DEVIATION, standardDeviations.get(i1, i2));
                    table.set(i, COL_T_STATISTIC, tStatistics.get(i1, i2));
                    table.set(i, COL_P_VALUE, pValues.get(i1, i2));
                    i++;
                }
            }
        }
        // No builder is needed because rows exist only for valid cells; with no valid cell the
        // table has no rows.
        return table;
    }

    /**
     * Builds a new list of translated names on each call. Its order must match the COL_ constants.
     */
    private List<String> statisticColumnNames() {
        List list = new ArrayList();
        list.add(com.solrirel.licensing9.Translation.BootstrappingAlgorithm_originial_sample.translation());
        list.add(com.solrirel.licensing9.Translation.BootstrappingAlgorithm_sample_mean.translation());
        list.add(com.solrirel.licensing9.Translation.BootstrappingAlgorithm_standard_deviation.translation());
        list.add(com.solrirel.licensing9.Translation.BootstrappingAlgorithm_t_statistics.translation());
        list.add(com.solrirel.licensing9.Translation.BootstrappingAlgorithm_p_values.translation());
        return list;
    }
}
