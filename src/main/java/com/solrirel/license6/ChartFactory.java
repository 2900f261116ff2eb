/*
 * Builds bar-chart and slope-chart descriptions from result matrices and returns them as
 * ChartBuilder objects. Bar charts turn matrix values into indexed DataPoints, with one series per
 * matrix. Slope charts evaluate y = intercept + pathX*x + pathZ*z + pathXZ*x*z at a low and a high
 * x for each chosen z level, and draw one line per z level. slopeChart and slopeChartWithStats
 * only work out the intercept, means and standard deviations, then hand off to slopeTwoWay or
 * slopeThreeWay based on the scale type. No state is kept between calls.
 */
package com.solrirel.license6;

import com.solrirel.api.preferences.ChartType;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.NumberChecks;
import com.solrirel.core.ScaleStatistics;
import com.solrirel.core.Weighting;
import com.solrirel.license.client.Model;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.licensing4.AxisConfig;
import com.solrirel.licensing4.AxisOptions;
import com.solrirel.charts.styles.BarSeriesStyle;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.DataPoint;
import com.solrirel.licensing4.LineSeriesStyle;
import java.util.ArrayList;
import java.util.List;

/**
 * Chart Factory
 *
 */
public final class ChartFactory {

    /**
     * The constructor is private, so the class is only used through its static methods.
     */
    private ChartFactory() {
    }

    /**
     * Makes one bar per valid cell, taken row by row and then column by column. Each bar is
     * labelled "rowKey->columnKey" and all bars sit in a single series named after yCaption.
     */
    public static ChartBuilder barChartFromMatrix(LocalizedMessage yCaption, LocalizedMessage xCaption, Matrix<Construct3, Construct3> m, double barThickness) {

        List<DataPoint> points = new ArrayList<>();

        for (int i = 0; i < m.rows(); i++) {
            for (int j = 0; j < m.columns(); j++) {

                Double value = m.get(i, j);
                // Cells that fail NumberChecks.isValid get no bar, so there can be fewer bars
                // than cells. An empty matrix gives an empty series.
                if (!NumberChecks.isValid(value)) {
                    continue;
                }

                Construct3 row = m.getRowKey(i);
                Construct3 col = m.getColumnKey(j);

                // Using points.size() as the x position keeps the positions consecutive even when
                // cells are skipped. For example, if cell (0,1) of a 1x3 matrix is invalid, the
                // other two bars get x = 0 and 1, not 0 and 2.
                points.add(new DataPoint(points.size(), value, row + "->" + col));

            }
        }

        // xCaption supplies both the subtitle and the y-axis caption, and yCaption supplies the
        // title and the series name.
        ChartBuilder builder = ChartBuilder.builder()
                .type(ChartType.BARCHART)
                .subtitle(xCaption)
                .title(yCaption)
                .xAxis(new AxisConfig(true, true, 45))
                .yAxis(new AxisOptions(xCaption.translation()).configure(true, true))
                .addSeries(BarSeriesStyle.create(yCaption.translation(), points.stream().toArray(DataPoint[]::new)).withThreshold(barThickness))
                .build().configure(true, false, true, false);

        return builder;
    }

    /**
     * Makes one bar per row from column 0 only; any other columns are ignored. The series name,
     * subtitle and y-axis caption come from titleOf(s).
     */
    public static ChartBuilder barChartFromRows(LocalizedMessage xCaption, Matrix s, double barThickness) {
        DataPoint[] points = new DataPoint[s.rows()];
        for (int i = 0; i < s.rows(); i++) {
            points[i] = new DataPoint(i, s.get(i, 0), s.getRowKey(i).toString());
        }
        ChartBuilder builder = ChartBuilder.builder()
                .type(ChartType.BARCHART)
                .subtitle(titleOf(s))
                .title(xCaption)
                .xAxis(new AxisConfig(true, true, 45))
                .yAxis(new AxisOptions(titleOf(s).translation(), 0.0, 1.0).configure(true, true))
                .addSeries(BarSeriesStyle.create(titleOf(s).translation(), points).withThreshold(barThickness))
                .build().configure(true, false, true, false);
        return builder;
    }

    /**
     * Makes one bar series per matrix: s first, then each matrix in ss in order. Every series is
     * built from column 0 the same way as barChartFromRows, and percentagesTitle serves as both
     * the title and the subtitle.
     */
    public static ChartBuilder barChartSeries(LocalizedMessage percentagesTitle, double barThickness, Matrix s, Matrix... ss) {

        // These checks run only when assertions are enabled. Without them, a null ss fails with an
        // exception at ss.length, and an empty ss yields a chart with only s.
        assert ss != null;
        assert ss.length > 0;

        ChartBuilder.Builder builder = ChartBuilder.builder()
                .type(ChartType.BARCHART)
                .subtitle(percentagesTitle)
                .title(percentagesTitle)
                .xAxis(new AxisConfig(true, true, 45))
                .yAxis(new AxisOptions(percentagesTitle.translation()).configure(true, true));

        // The loop runs ss.length + 1 times because index 0 stands for s. So with two extra
        // matrices, i = 1 and 2 map to ss[0] and ss[1].
        for (int i = 0; i <= ss.length; i++) {

            Matrix current;

            if (i == 0) {
                current = s;
            } else {
                current = ss[i - 1];
            }

            // Each series restarts its x positions at 0, so bars from different matrices share the
            // same x values.
            DataPoint[] points = new DataPoint[current.rows()];
            for (int j = 0; j < current.rows(); j++) {
                points[j] = new DataPoint(j, current.get(j, 0), current.getRowKey(j).toString());
            }

            builder.addSeries(BarSeriesStyle.create(titleOf(current).translation(), points)
                    .withThreshold(barThickness));
        }

        return builder.build().configure(true, false, true, false);
    }

    /**
     * Uses fixed statistics: intercept 0, and x mean 0 with standard deviation 1. A metric
     * moderator is therefore drawn from x = -1 to 1. A non-binary source is drawn at z = -1, 0 and
     * 1, and a binary source at z = 0 and 1.
     */
    public static ChartBuilder slopeChart(Construct3 dv, Group2 group, Matrix<Construct3, Construct3> paths) {

        assert group != null;
        assert group.getSources().size() == 1;

        double intercept = 0.0, xMean = 0.0, xStd = 1.0;

        if (group.getSource().getScaleType() == ScaleType.BINARY) {
            return slopeTwoWay(dv, group, paths, intercept, xMean, xStd);
        } else {
            return slopeThreeWay(dv, group, paths, intercept, xMean, xStd, 0.0, 1.0);
        }
    }

    /**
     * Does the same as slopeChart, but reads the intercept from measures and computes weighted
     * means and standard deviations from the data columns of the moderator and, when it is
     * non-binary, the source.
     */
    public static ChartBuilder slopeChartWithStats(
            Construct3 dv,
            Group2 group,
            Matrix<Construct3, Construct3> paths,
            Matrix<Construct3, String> measures,
            Matrix<String, ? extends Model> data,
            Weighting weighting
    ) {

        assert group != null;
        assert group.getSources().size() == 1;

        Construct3 construct = group.getTarget();
        Construct3 moderator = group.getSources().get(0);
        Construct3 qualitative = group.getSource();

        // The intercept is taken from column 0 of the row keyed by the target construct.
        double intercept = measures.get(measures.rowIndex(construct), 0);
        // The moderator's column is found by its position among the data column keys.
        int ordinalArg = data.getColumnKeys().indexOf(moderator);
        double[] mCol = data.getColumn(ordinalArg);
        double xMean = ScaleStatistics.mean(mCol, weighting);
        double xStd = ScaleStatistics.standardDeviation(mCol, weighting);

        if (qualitative.getScaleType() == ScaleType.BINARY) {
            return slopeTwoWay(dv, group, paths, intercept, xMean, xStd);
        } else {

            int ordinalQual = data.getColumnKeys().indexOf(qualitative);
            double[] qualcol = data.getColumn(ordinalQual);
            double zMean = ScaleStatistics.mean(qualcol, weighting);
            double zStd = ScaleStatistics.standardDeviation(qualcol, weighting);

            return slopeThreeWay(dv, group, paths, intercept, xMean, xStd, zMean, zStd);
        }

    }

    /**
     * Draws three lines, at z one standard deviation below the mean, at the mean, and one above.
     */
    public static ChartBuilder slopeThreeWay(
            Construct3 dv,
            Group2 group,
            Matrix<Construct3, Construct3> paths,
            double intercept,
            double xMean,
            double xStd,
            double zMean,
            double zStd
    ) {
        Construct3 construct = group.getTarget();
        Construct3 moderator = group.getSources().get(0);
        Construct3 qualitative = group.getSource();
        // calculate series data
        double pathX = paths.valueAt(moderator, construct);
        double pathZ = paths.valueAt(qualitative, construct);
        // The coefficient read for the dv path serves as the x*z interaction term.
        double pathXZ = paths.valueAt(dv, construct);
        double xLow = 0, xHigh = 1;

        // A metric moderator spans mean plus or minus one standard deviation; any other scale
        // keeps the range 0 to 1.
        if (moderator.getScaleType() == ScaleType.METRIC) {
            xLow = xMean - xStd;
            xHigh = xMean + xStd;
        }

        double zLow = 0, zHigh = 1;
        // The 0 and 1 set on the line above are always overwritten here, so z always spans zMean
        // plus or minus zStd.
        zLow = zMean - zStd;
        zHigh = zMean + zStd;

        // At each z level, L is the line's y at x = 0 and B is its slope in x. For example, with
        // intercept 0.5, pathZ 0.2, pathX 0.4, pathXZ 0.1 and zLow = 1, we get L = 0.7 and B =
        // 0.5; with x from -1 to 1 the line then runs from 0.2 to 1.2.
        double L = intercept + (pathZ * zLow), B = pathX + (pathXZ * zLow);
        double zLowXLow = (B * xLow) + L;
        double zLowXHigh = (B * xHigh) + L;

        L = intercept + (pathZ * zHigh);
        B = pathX + (pathXZ * zHigh);
        double zHighXLow = (B * xLow) + L;
        double zHighXHigh = (B * xHigh) + L;

        L = intercept + (pathZ * zMean);
        B = pathX + (pathXZ * zMean);
        double zMeanXLow = (B * xLow) + L;
        double zMeanXHigh = (B * xHigh) + L;

        // The mean line is left out of the range. With a non-negative zStd, y is linear in z at
        // each fixed x, so the mean line lies between the other two lines' end values and stays
        // inside these bounds.
        double minY = Math.min(zLowXLow, Math.min(zLowXHigh, Math.min(zHighXLow, zHighXHigh)));
        double maxY = Math.max(zLowXLow, Math.max(zLowXHigh, Math.max(zHighXLow, zHighXHigh)));

        // Both axes are padded by 0.1 on each side so the line ends do not touch the edges. Each
        // series has thickness 2 and its own fixed color.
        ChartBuilder builder = ChartBuilder.builder()
                .type(ChartType.SLOPE_3WAY)
                .subtitle(Translation.UNTRANSLATED(dv.getCaption()))
                .title(Translation.UNTRANSLATED(dv.getCaption()))
                .xAxis(new AxisOptions(moderator.getCaption(), xLow - 0.1, xHigh + 0.1).configure(true, true))
                .yAxis(new AxisOptions(construct.getCaption(), minY - 0.1, maxY + 0.1).configure(true, true))
                .addSeries(
                        LineSeriesStyle.create(
                                qualitative.getCaption() + " " + Translation.PlsAlgorithm_at_minus_1_sd.translation(),
                                new DataPoint(xLow, zLowXLow),
                                new DataPoint(xHigh, zLowXHigh)
                        ).withThicknessAndColor(2, "#e64d4d")
                )
                .addSeries(
                        LineSeriesStyle.create(
                                qualitative.getCaption() + " " + Translation.PlsAlgorithm_at_mean.translation(),
                                new DataPoint(xLow, zMeanXLow),
                                new DataPoint(xHigh, zMeanXHigh)
                        ).withThicknessAndColor(2, "#6680e6")
                ).addSeries(
                LineSeriesStyle.create(
                        qualitative.getCaption() + " " + Translation.PlsAlgorithm_at_plus_1_sd.translation(),
                        new DataPoint(xLow, zHighXLow),
                        new DataPoint(xHigh, zHighXHigh)
                ).withThicknessAndColor(2, "#669966")
        )
                .build();

        return builder;
    }

    /**
     * Creates Simple slope series data.
     */
    public static ChartBuilder slopeTwoWay(
            Construct3 dv,
            Group2 group, Matrix<Construct3, Construct3> paths,
            double intercept, double xMean, double xStd) {
        Construct3 construct = group.getTarget();
        Construct3 moderator = group.getSources().get(0);
        Construct3 qualitative = group.getSource();
        // calculate series data
        double pathX = paths.valueAt(moderator, construct);
        double pathZ = paths.valueAt(qualitative, construct);
        double pathXZ = paths.valueAt(dv, construct);
        double xLow = 0, xHigh = 1;

        // The x range follows the same rule as in slopeThreeWay.
        if (moderator.getScaleType() == ScaleType.METRIC) {
            xLow = xMean - xStd;
            xHigh = xMean + xStd;
        }

        // Unlike slopeThreeWay, z stays fixed at 0 and 1, the two values of a binary source.
        double zLow = 0, zHigh = 1;

        // For example, with intercept 0.5, pathX 0.4, pathZ 0.2, pathXZ 0.1 and x from -1 to 1: at
        // z = 0, L = 0.5 and B = 0.4, so the line runs from 0.1 to 0.9. At z = 1, L = 0.7 and B =
        // 0.5, so it runs from 0.2 to 1.2.
        double L = intercept + (pathZ * zLow), B = pathX + (pathXZ * zLow);
        double zLowXLow = (B * xLow) + L;
        double zLowXHigh = (B * xHigh) + L;

        L = intercept + (pathZ * zHigh);
        B = pathX + (pathXZ * zHigh);
        double zHighXLow = (B * xLow) + L;
        double zHighXHigh = (B * xHigh) + L;

        // Continuing that example, minY = 0.1 and maxY = 1.2, so after padding the y axis runs
        // from 0.0 to 1.3.
        double minY = Math.min(zLowXLow, Math.min(zLowXHigh, Math.min(zHighXLow, zHighXHigh)));
        double maxY = Math.max(zLowXLow, Math.max(zLowXHigh, Math.max(zHighXLow, zHighXHigh)));

        ChartBuilder builder = ChartBuilder.builder()
                .type(ChartType.SLOPE_2WAY)
                .subtitle(Translation.UNTRANSLATED(dv.getCaption()))
                .title(Translation.UNTRANSLATED(dv.getCaption()))
                .xAxis(new AxisOptions(moderator.getCaption(), xLow - 0.1, xHigh + 0.1).configure(true, true))
                .yAxis(new AxisOptions(construct.getCaption(), minY - 0.1, maxY + 0.1).configure(true, true))
                .addSeries(
                        LineSeriesStyle.create(
                                qualitative.getCaption() + " " + Translation.ProcessAlgorithm_at_zero.translation(),
                                new DataPoint(xLow, zLowXLow),
                                new DataPoint(xHigh, zLowXHigh)
                        ).withThicknessAndColor(2, "#e64d4d")
                ).addSeries(
                LineSeriesStyle.create(
                        qualitative.getCaption() + " " + Translation.ProcessAlgorithm_at_one.translation(),
                        new DataPoint(xLow, zHighXLow),
                        new DataPoint(xHigh, zHighXHigh)
                ).withThicknessAndColor(2, "#669966")
        )
                .build();

        return builder;
    }

    /** The title of a matrix as a chart caption; its name where it has no title. */
    private static LocalizedMessage titleOf(Matrix<?, ?> matrix) {
        if (matrix.getTitle() != null) {
            return matrix.getTitle();
        }
        return Translation.UNTRANSLATED(matrix.getName() != null ? matrix.getName() : "");
    }

}
