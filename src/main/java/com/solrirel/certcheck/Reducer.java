package com.solrirel.certcheck;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

/**
 * Decides how one cell of a report table is marked, from its value and the other cells of the
 * table. Null leaves the cell unmarked.
 */
public interface Reducer<T> {
    public RangeContext reduce(int row, int column, T value,
                               Triple<?, ?, T> table);
}
