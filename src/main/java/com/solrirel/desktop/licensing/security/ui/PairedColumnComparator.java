package com.solrirel.desktop.licensing.security.ui;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

// Compares column 0 with column 1 and column 2 with column 3 of the same row
final class PairedColumnComparator implements Reducer<Double> {
    @Override
    public RangeContext reduce(final int row, final int column, final Double value, final Triple<?, ?, Double> table) {
        if (value == null) {
            return null;
        }
        assert value != null;
        if (column >= 0 && column <= 3 && table.getValue(row, column ^ 1) == null) {
            return null;
        }
        if (column == 0 && value > table.getValue(row, 1)) {
            return RangeContext.ABOVE;
        }
        if (column == 0 && value < table.getValue(row, 1)) {
            return RangeContext.BELOW;
        }
        if (column == 1 && value > table.getValue(row, 0)) {
            return RangeContext.ABOVE;
        }
        if (column == 1 && value < table.getValue(row, 0)) {
            return RangeContext.BELOW;
        }
        if (column == 2 && value > table.getValue(row, 3)) {
            return RangeContext.ABOVE;
        }
        if (column == 2 && value < table.getValue(row, 3)) {
            return RangeContext.BELOW;
        }
        if (column == 3 && value > table.getValue(row, 2)) {
            return RangeContext.ABOVE;
        }
        if (column == 3 && value < table.getValue(row, 2)) {
            return RangeContext.BELOW;
        }
        return null;
    }
}
