/*
 * Static helpers that turn result matrices into report content: histogram sections, per-column
 * descriptive statistics, a cell-wise merge of outer weights and loadings, and
 * ConfidenceCalculator score entries. The methods share no state; each reads its input matrices
 * and returns new objects or writes into the given report. Columns are reached by position or by
 * key, and the score collectors take their captions from the column keys, so key order and
 * captions decide the order and naming of the output.
 */
package com.solrirel.license6;

import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixBuilder;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.core.NumberChecks;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.license.client.Model;
import com.solrirel.licensing4.HistogramPlot;
import com.solrirel.client.CellValue;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.ConfidenceCalculator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class ReportHelper {

    /**
     * Adds a histogram section titled by m; with null or column-less data it holds only a note,
     * otherwise one chart per column whose values sum to a finite number, so a column holding NaN,
     * for example, gets no chart.
     */
    public static <C> void addHistograms(ReportModel report, LocalizedMessage m, Matrix<String, C> data) {
        ReportSection doc = ReportSection.section(report, ReportType.HISTOGRAM, m);
        if (data == null || data.columns() == 0) {
            doc.addNote(Translation.common_info, Translation.ReportCommons_result_not_contained);
            return;
        }
        for (int col = 0; col < data.columns(); col++) {
            double[] values = data.getColumn(col);
            if (Double.isFinite(ScaleStatistics.sum(values))) {
                doc.addChart(HistogramPlot.create(values, m.translation(), data.getColumnKey(col).toString()));
            }
        }
    }

    // One row of descriptive statistics per data column; formative constructs and excluded indicators are dropped.
    public static <C> Matrix<C, String> describeColumns(Matrix<String, C> data, Weighting weighting) {
        // Rows are keyed by the data's column keys and columns by the ten translated statistic
        // names, so cell (i, k) holds statistic k of data column i; the result is built from this
        // matrix through the builder.
        Matrix<C, String> descriptives = new Matrix<>(data.getColumnKeys(), List.of(
                Translation.DataFileEditor_mean.translation(),
                Translation.DataFileEditor_median.translation(),
                Translation.DataFileEditor_observed_min.translation(),
                Translation.DataFileEditor_observed_max.translation(),
                Translation.DataFileEditor_standard_deviation.translation(),
                Translation.DataFileEditor_excess_kurtosis.translation(),
                Translation.DataFileEditor_skewness.translation(),
                Translation.DataFileEditor_number_of_observations_used.translation(),
                Translation.DataFileEditor_cramer_van_mises_test_statistic.translation(),
                Translation.DataFileEditor_cramer_van_mises_p_value.translation()
        ));
        MatrixBuilder<C, String> mb = MatrixBuilder.of(descriptives);
        for (int i = 0; i < data.columns(); i++) {
            C key = data.getColumnKeys().get(i);
            // Such keys get no statistics; their row is removed by index i, the same position the
            // key has in data.
            if (key instanceof Construct3 c3 && c3.isFormative()) {
                mb.removeRow(i);
                continue;
            }
            if (key instanceof Construct2 c2 && c2.isHidden()) {
                mb.removeRow(i);
                continue;
            }
            double[] col = data.getColumn(i);
            // Under pairwise deletion the column's missing cells, and their cases' weights, are left out.
            Weighting columnWeighting = weighting;
            // Only rows whose value differs from the missing code are kept, and the weights are
            // cut to the same rows so they stay aligned; e.g. col {1, -99, 3} with code -99 keeps
            // rows 0 and 2, giving {1, 3} and weights {w0, w2}. Without weights only the values
            // are filtered.
            if (weighting != null && weighting.getMissingCode() != null) {
                double[] all = col;
                int[] observed = IntStream.range(0, all.length).filter(r -> all[r] != weighting.getMissingCode()).toArray();
                col = Arrays.stream(observed).mapToDouble(r -> all[r]).toArray();
                if (weighting.getWeights() != null)
                    columnWeighting = weighting.withWeights(Arrays.stream(observed).mapToDouble(r -> weighting.getWeights()[r]).toArray());
            }
            // Mean and standard deviation are computed once and passed on to the kurtosis and
            // skewness calls, so all three use the same filtered column and weighting.
            double mean = ScaleStatistics.mean(col, columnWeighting);
            double stdev = ScaleStatistics.standardDeviation(col, columnWeighting);
            descriptives.set(i, 0, mean);
            descriptives.set(i, 1, ScaleStatistics.median(col, columnWeighting));
            descriptives.set(i, 2, ScaleStatistics.computeMinimum(col, columnWeighting));
            descriptives.set(i, 3, ScaleStatistics.computeMaximum(col, columnWeighting));
            descriptives.set(i, 4, stdev);
            descriptives.set(i, 5, ScaleStatistics.excessKurtosis(col, mean, stdev, columnWeighting));
            descriptives.set(i, 6, ScaleStatistics.skewness(col, mean, stdev, columnWeighting));
            // This count, taken from the filtered column, also feeds the p-value below; it is
            // boxed to Double for the cell.
            int cnt = ScaleStatistics.countObservations(col, columnWeighting);
            descriptives.set(i, 7, Double.valueOf(cnt));
            // The test is of normality, against the normal distribution with the column's mean
            // and standard deviation.
            double covm = ScaleStatistics.cramerVonMisesStatistic(col, columnWeighting);
            descriptives.set(i, 8, covm);
            descriptives.set(i, 9, ScaleStatistics.cramerVonMisesPValue(covm, cnt));
        }
        return mb.build();
    }

    /**
     * Chooses cell by cell: where outerMask marks the indicator as forming the construct (-1), the
     * value comes from outerWeights, otherwise (reflective or unlinked) from loadings. Cells are read by position, so both sources need at least
     * outerMask's rows and columns.
     */
    public static Matrix<Construct2, Construct3> mergeByMask(LoadingMatrix<Construct2, Construct3> outerMask, Matrix<Construct2, Construct3> outerWeights, Matrix<Construct2, Construct3> loadings) {
        Matrix<Construct2, Construct3> outer = new Matrix<>(outerMask.getRowKeys(), outerMask.getColumnKeys());
        for (int i = 0; i < outerMask.rows(); i++) {
            for (int j = 0; j < outerMask.columns(); j++) {
                // Any negative mask value picks the outer weight, not only -1; zero and positive
                // values pick the loading.
                if (outerMask.get(i, j) < 0) {
                    outer.set(i, j, outerWeights.get(i, j));
                } else {
                    outer.set(i, j, loadings.get(i, j));
                }
            }
        }
        return outer;
    }

    /**
     * Only the first column is used; its own min and max bound a metric scale, and the caption
     * joins the translated label with that column's key. The assert checks for null only when
     * assertions are enabled.
     */
    public static ConfidenceCalculator weightingVectorScore(Matrix<String, String> matrix) {
        assert matrix != null;
        double[] column = matrix.getColumn(0);
        return ConfidenceCalculator.create(Translation.AlgorithmDialog_weighting_vector.translation(), false, Translation.AlgorithmDialog_weighting_vector.translation() + " - " + matrix.getColumnKeys().get(0), column, new ScaleInformation(ScaleType.METRIC, ScaleStatistics.min(column), ScaleStatistics.max(column)));
    }

    public static List<ConfidenceCalculator> collectManifestVariableScores(Matrix<String, Construct2> manifestVariables) {
        Set<String> set = new HashSet<>();
        List<ConfidenceCalculator> result = new ArrayList<>();
        // Non-manifest keys are skipped, and so is a caption already seen, so of two columns with
        // the same caption the first in key order wins.
        for (Construct2 c2 : manifestVariables.getColumnKeys()) {
            if (c2.isManifest() && !set.contains(c2.getCaption())) {
                double[] column = manifestVariables.getColumn(c2);
                result.add(ConfidenceCalculator.create(Translation.ReportCommons_manifest_variable_scores.translation(), true, c2.getCaption(), column, c2.getScaleInformation()));
                set.add(c2.getCaption());
            }
        }
        return result;
    }

    public static <C extends Model> List<ConfidenceCalculator> collectLatentVariableScores(Matrix<String, C> matrix) {
        List<ConfidenceCalculator> result = new ArrayList<>();
        for (Model model : matrix.getColumnKeys()) {
            // The raw cast lets getColumn take a key typed as Model rather than C; each entry's
            // scale uses the model's scale type with bounds from that column's min and max.
            double[] column = ((Matrix) matrix).getColumn(model);
            result.add(ConfidenceCalculator.create(Translation.ReportCommons_latent_variable_scores.translation(), true, Translation.ReportCommons_lv_scores.translation() + " - " + model.getCaption(), column, new ScaleInformation(model.getScaleType(), ScaleStatistics.min(column), ScaleStatistics.max(column))));
        }
        return result;
    }

    // First entry holds the case indices, then one entry per data item that is not already among the scores.
    public static LinkedList<ConfidenceCalculator> collectOtherScores(Matrix<String, Construct2> scores, List<ZentitleProvider> data) {
        final LinkedList<ConfidenceCalculator> list = new LinkedList<>();
        final Set<String> ids = scores.getColumnKeys().stream().map(Model::getCaption).collect(Collectors.toSet());
        // Row keys must parse as integers, else Integer.valueOf throws NumberFormatException; they
        // serve as case indices into each item's values, so every item needs a value at each of
        // them.
        final int[] index = scores.getRowKeys().stream().mapToInt(Integer::valueOf).toArray();
        // With no rows, both bounds of the case-index scale fall back to 0.
        list.add(ConfidenceCalculator.create(Translation.ReportCommons_other.translation(), true, Translation.common_case_index.translation(), index, new ScaleInformation(ScaleType.NONE, Double.valueOf(Arrays.stream(index).min().orElse(0)), Double.valueOf(Arrays.stream(index).max().orElse(0)))));
        // An item whose name equals a score column's caption is skipped, so its values are not
        // listed a second time.
        data.stream().filter(i -> !ids.contains(i.getName())).forEach(item -> {
            final Object[] values = new Object[index.length];
            for (int i = 0; i < index.length; i++) {
                final CellValue c = item.getValues().get(index[i]);
                // Missing cells become null, numeric cells their number and all others their text,
                // so one entry can mix types.
                if (c.isMissing()) {
                    values[i] = null;
                } else if (c.isNumeric()) {
                    values[i] = c.getNumber();
                } else {
                    values[i] = c.getText();
                }
            }
            list.add(ConfidenceCalculator.create(Translation.ReportCommons_other.translation(), true, item.getName(), values, new ScaleInformation(item.getType(), item.getMinValue(), item.getMaxValue())));
        });
        return list;
    }

}
