package com.solrirel.catalog.item;

import static com.solrirel.certcheck.RangeContext.NOT_SIGNIFICANT;
import static com.solrirel.certcheck.RangeContext.SIGNIFICANT;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

final class PValueRuleFour implements Reducer<Double> {
    @Override
    public RangeContext reduce(final int row, final int column, final Double p, final Triple<?, ?, Double> table) {
        if (p == null) return null;

        assert p != null;

        if (column == 4) {
            if (p > 0.05) return NOT_SIGNIFICANT;
            if (p <= 0.05) return SIGNIFICANT;
        } else if (column == 0) {
            if (p > table.getValue(row, 2).doubleValue() && p < table.getValue(row, 3).doubleValue()) {
                return NOT_SIGNIFICANT;
            } else return SIGNIFICANT;
        }

        return null;
    }
}
