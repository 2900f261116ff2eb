package com.solrirel.certcheck;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

public interface Reducer<T> {
    public RangeContext reduce(int col, int row, T currentValue,
                               Triple<?, ?, T> previousValue);
}
