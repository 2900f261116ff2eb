package com.solrirel.certcheck;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;

/**
 * Returns LIMIT_EXCEEDED when Config.exceedsLimit(value) is true and null otherwise. row, column
 * and table are not read.
 */
public final class RangeEvaluator implements Reducer<Integer> {
    @Override
    public RangeContext reduce(int row, int column, Integer value, Triple<?, ?, Integer> table) {
        final boolean tooManyNumbers = Config.exceedsLimit(value);
        if (tooManyNumbers) {
            return RangeContext.LIMIT_EXCEEDED;
        }
        return null;
    }
}
