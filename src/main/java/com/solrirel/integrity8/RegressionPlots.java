/*
 * Builds chart definitions for regression diagnostics from single-column matrices of predicted
 * values, actual values and residuals. The Q-Q plot computes normal theoretical quantiles itself
 * and adds a diagonal reference line. The predicted-vs-residuals, predicted-vs-actual and
 * autocorrelation plots all go through buildScatterPlot, which derives both axis ranges from the
 * data and can widen them. The histogram is delegated to HistogramPlot. Every method reads only
 * column 0 and returns a ChartBuilder; axis and series labels come from translated message
 * constants.
 */
package com.solrirel.integrity8;

import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_actual_values;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_normal_data_quantiles;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_normal_theoretical_quantiles;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_predicted_values;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_predicted_vs_actual;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_predicted_vs_residuals;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_qq_plot;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_residual_autocorrelation_plot;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_residual_histogram;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_residual_values;
import static com.solrirel.licensing9.Translation.MultipleRegressionAlgorithm_standardized_residuals;
import static com.solrirel.licensing9.Translation.ReportCommons_diagonal;
import static com.solrirel.licensing9.Translation.ReportCommons_residuals;
import static com.solrirel.licensing9.Translation.common_case_index;
import static com.solrirel.licensing9.Translation.common_points;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;

import com.solrirel.api.preferences.ChartType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license6.Construct2;
import com.solrirel.licensing4.AxisOptions;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.licensing4.HistogramPlot;
import com.solrirel.licensing4.LineSeriesStyle;
import com.solrirel.licensing4.ScatterSeries;
import com.solrirel.licensing4.SymbolShape;

class RegressionPlots {

    /**
     * Returns a Q-Q plot graph widget for the samples distribution.
     */
    public static ChartBuilder qqPlot(Matrix<String, Construct2> values) {
        assert values != null;
        assert values.columns() == 1;

        double low = Double.MAX_VALUE, high = Double.MIN_VALUE;
        // Build a data point for each data sample
        final NormalDistribution nd = new NormalDistribution();
        double[] sample = values.getColumn(0);
        final int count = sample.length;
        // Sorting in place puts the sample in ascending order, so the i-th smallest value is
        // paired with the i-th theoretical quantile.
        Arrays.parallelSort(sample);
        DataPoint[] points = new DataPoint[count];
        for (int i = 0; i < count; i++) {
            // The position u = (i+1)/(n+1) always lies strictly between 0 and 1, so the inverse
            // CDF stays finite. For n = 3, u is 0.25, 0.5 and 0.75, giving quantiles of about
            // -0.674, 0 and 0.674.
            double u = (i + 1.0) / (count + 1.0);
            final double x = sample[i];
            final double y = nd.inverseCumulativeProbability(u);
            // The theoretical quantile goes on the horizontal axis and the data value on the
            // vertical one, matching the axis labels set below.
            points[i] = new DataPoint(y, x);
            // Both axes share one range covering the data values and the theoretical quantiles, so
            // the diagonal from (low, low) to (high, high) crosses the whole square; points on it
            // mean the sample matches a normal distribution.
            low = Math.min(Math.min(low, x), y);
            high = Math.max(Math.max(high, x), y);
        }
        // Rounding outward to whole numbers keeps every point inside the axes; for example a range
        // of -2.3..1.7 becomes -3..2.
        low = Math.floor(low);
        high = Math.ceil(high);

        return ChartBuilder.builder()
                .title(MultipleRegressionAlgorithm_qq_plot)
                .type(ChartType.QQ)
                .subtitle(MultipleRegressionAlgorithm_qq_plot)
                .xAxis(new AxisOptions(MultipleRegressionAlgorithm_normal_theoretical_quantiles.translation(), low, high).configure(true, true))
                .yAxis(new AxisOptions(MultipleRegressionAlgorithm_normal_data_quantiles.translation(), low, high).configure(true, true))
                .addSeries(LineSeriesStyle.create(ReportCommons_residuals.translation(), points).withShowSymbols(true))
                .addSeries(LineSeriesStyle.create(ReportCommons_diagonal.translation(), new DataPoint(low, low), new DataPoint(high, high)).withThicknessAndColor(2, "#999999"))
                .build();
    }

    /**
     * Predicted values vs. residuals plot.
     */
    public static ChartBuilder predictedVsResiduals(Matrix<String, Construct2> predicted,
            Matrix<String, Construct2> residuals) {
        return buildScatterPlot(predicted.getColumn(0), residuals.getColumn(0),
                MultipleRegressionAlgorithm_predicted_vs_residuals,
                MultipleRegressionAlgorithm_predicted_values.translation()
                + " " + predicted.getColumnKey(0).getCaption(),
                MultipleRegressionAlgorithm_standardized_residuals.translation(),
                true);
    }

    /**
     * Predicted values vs. actual values plot.
     */
    public static ChartBuilder predictedVsActual(Matrix<String, Construct2> predicted,
            Matrix<String, Construct2> actuals) {
        return buildScatterPlot(predicted.getColumn(0), actuals.getColumn(0),
                MultipleRegressionAlgorithm_predicted_vs_actual,
                MultipleRegressionAlgorithm_predicted_values.translation()
                + " " + predicted.getColumnKey(0).getCaption(),
                MultipleRegressionAlgorithm_actual_values.translation()
                + " " + predicted.getColumnKey(0).getCaption(),
                true);
    }

    /**
     * Pairs xArray and yArray by index, so yArray must be at least as long as xArray. With empty
     * arrays the bounds stay at their extreme starting values.
     */
    private static ChartBuilder buildScatterPlot(double[] xArray, double[] yArray,
            LocalizedMessage title, String xLabel, String yLabel, boolean extendBounds) {
        List<DataPoint> points = new ArrayList<>();
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        double lowX = Double.MAX_VALUE, highX = -Double.MAX_VALUE;
        for (int row = 0; row < xArray.length; row++) {
            double x = xArray[row];
            double y = yArray[row];
            points.add(new DataPoint(x, y));
            low = Math.min(low, y);
            high = Math.max(high, y);
            lowX = Math.min(lowX, x);
            highX = Math.max(highX, x);
        }
        if (extendBounds) {
            //Add a small margin
            //Increase the bounds, taking into consideration the sign  
            lowX = lowX > 0 ? lowX * 0.95 : lowX * 1.05;
            low = low > 0 ? low * 0.95 : low * 1.05;
            highX = highX > 0 ? highX * 1.05 : highX * 0.95;
            high = high > 0 ? high * 1.05 : high * 0.95;
        }
        return ChartBuilder.builder()
                .title(title)
                .type(ChartType.X_VS_Y)
                .subtitle(title)
                .xAxis(new AxisOptions(xLabel, lowX, highX).configure(true, true))
                .yAxis(new AxisOptions(yLabel, low, high).configure(true, true))
                .addSeries(
                        ScatterSeries.create(common_points.translation(), points.stream().toArray(DataPoint[]::new)).withSymbol(SymbolShape.CIRCLE, "#4d66cc", 4))
                .build().configure(false, false, true, false);
    }

    /**
     * Residuals histogram.
     */
    public static ChartBuilder residualHistogram(Matrix<String, Construct2> residuals) {
        return HistogramPlot.create(residuals.getColumn(0),
                MultipleRegressionAlgorithm_residual_histogram.translation(),
                null);

    }

    /**
     * Residuals autocorrelation plot.
     */
    public static ChartBuilder residualAutocorrelation(Matrix<String, Construct2> residuals) {
        // The x values are case indices 1..rows, so residuals are plotted in row order. Bounds are
        // not widened here, so the x axis runs exactly from 1 to the row count.
        return buildScatterPlot(IntStream.range(1, residuals.rows() + 1).asDoubleStream().toArray(),
                residuals.getColumn(0),
                MultipleRegressionAlgorithm_residual_autocorrelation_plot,
                common_case_index.translation(),
                MultipleRegressionAlgorithm_residual_values.translation(),
                false);
    }
}
