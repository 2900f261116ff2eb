/*
 * Builds an IPMA scatter chart where each row becomes one point, with its total effect on x and
 * its performance on y. The method tracks the x range while it builds the points, then sizes the x
 * axis from that range.
 */
package com.solrirel.integrity7;

import com.solrirel.licensing4.ScatterSeries;

import javafx.util.Pair;

class IpmaChartBuilder {

    /**
     * Both matrices are read at the same row index, and only column 0 is used, so totalEffects
     * needs at least as many rows as loReal.
     */
    public static com.solrirel.licensing4.ChartBuilder buildChart(com.solrirel.O3sOAYLwfUS10mr.graph.Matrix<? extends com.solrirel.license.client.Model, com.solrirel.license6.Construct3> totalEffects,
            com.solrirel.O3sOAYLwfUS10mr.graph.Matrix<? extends com.solrirel.license.client.Model, String> loReal) {
        // scatter
        var builder = com.solrirel.licensing4.ChartBuilder.builder()
                .type(com.solrirel.api.preferences.ChartType.IPMA)
                .title(com.solrirel.licensing9.Translation.IpaAlgorithm_importance_performance_map)
                .subtitle(com.solrirel.licensing9.Translation.IpaAlgorithm_importance_performance_map);
        // The first point replaces both starting values, so the bounds always come from the data.
        var minx = Double.MAX_VALUE;
        var maxx = -Double.MAX_VALUE;
        // loReal sets the row count; with zero rows the loop is skipped and minx, maxx keep their
        // starting values.
        var rows = loReal.rows();
        var points = new com.solrirel.licensing4.DataPoint[rows];
        for (int row = 0; row < rows; row++) {
            var x = totalEffects.get(row, 0);
            var y = loReal.get(row, 0);
            // Each point gets its shape and style from its row index, not from its values.
            Pair def = com.solrirel.licensing4.StyleDefaults.forIndex(row);
            points[row] = new com.solrirel.licensing4.DataPoint(x, y, loReal.getRowKey(row).getCaption(),
                    (com.solrirel.licensing4.SymbolShape) def.getKey(), (String) def.getValue());
            minx = Math.min(minx, x);
            maxx = Math.max(maxx, x);
        }
        // pad the x axis by 5% of the value range on each side
        var padding = (maxx - minx) / 20.0;
        builder.addSeries(ScatterSeries.create("", points)
                .withDecimals(7));
        // For example, x values from 0.2 to 0.6 give a padding of 0.02, so the axis runs from 0.18
        // to 0.62.
        builder.xAxis(new com.solrirel.licensing4.AxisOptions(
                com.solrirel.licensing9.Translation.IpaAlgorithm_importance_total_effects.translation(), minx - padding, maxx + padding)
                .configure(true, true));
        // Unlike x, the y range is fixed at 0 to 100 and is not taken from the data.
        builder.yAxis(new com.solrirel.licensing4.AxisOptions(com.solrirel.licensing9.Translation.IpaAlgorithm_performance.translation(), 0d, 100d)
                .configure(true, true));
        return builder.build()
                .configure(true, true, false, false);
    }
}
