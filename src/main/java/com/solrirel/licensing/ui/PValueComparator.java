/*
 * Chooses a highlight for one cell of a result table. Columns 0 and 1 of a row are compared with
 * each other, column 4 is compared with 0.05, and every other column or a null value gets no
 * highlight.
 */
package com.solrirel.licensing.ui;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

final class PValueComparator implements Reducer<Double>
{
    @Override
    public RangeContext reduce(int rowIndex, int columnIndex, Double value, Triple<?, ?, Double> errorMatrix)
    {
        RangeContext highlight = null;
        if (value == null)
        {
            return null;
        }
        assert (value != null);
        // A value in column 0 above its row's column 1 is HIGH, below it is LOW, and an equal
        // value returns null; column 1 does the mirror comparison against column 0.
        if (columnIndex == 0)
        {
            if (value > errorMatrix.getValue(rowIndex, 1))
            {
                return RangeContext.HIGH;
            }
            if (value < errorMatrix.getValue(rowIndex, 1))
            {
                return RangeContext.LOW;
            }
            return highlight;
        }
        if (columnIndex == 1)
        {
            if (value > errorMatrix.getValue(rowIndex, 0))
            {
                return RangeContext.HIGH;
            }
            if (value < errorMatrix.getValue(rowIndex, 0))
            {
                return RangeContext.LOW;
            }
            return highlight;
        }
        if (columnIndex == 4)
        {
            // Strictly below 0.05 counts as LOW, so 0.049 gives LOW while 0.05 itself gives HIGH.
            if (value < 0.05)
            {
                return RangeContext.LOW;
            }
            return RangeContext.HIGH;
        }
        return highlight;
    }
}
