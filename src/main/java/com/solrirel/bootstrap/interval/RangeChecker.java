/*
 * Classifies a value in column 0 against the bounds stored in columns 2 and 3 of the same row of
 * base. The bounds form a half-open range, lower inclusive and upper exclusive. With bounds 10 and
 * 20, a value of 9.5 gives BELOW, 20 gives ABOVE and 15 gives null.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

final class RangeChecker implements Reducer<Double> {

    @Override
    public RangeContext reduce(int rowIndex, int colIndex, Double value, Triple<?, ?, Double> base) {
        // Other columns and null values are never classified and yield null.
        if (colIndex == 0 && value != null) {
            if (value < base.getValue(rowIndex, 2).doubleValue())
                return RangeContext.BELOW;

            if (value >= base.getValue(rowIndex, 3).doubleValue())
                return RangeContext.ABOVE;

        } // end if

        return null;
    }

} // end class
