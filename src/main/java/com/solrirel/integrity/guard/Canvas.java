/*
 * Turns each NaN cell of a bottleneck table into a RangeContext with the translated NN text. NaN
 * is the value the bottleneck computations give a level that needs no condition. Every other cell,
 * null included, gets null.
 */
package com.solrirel.integrity.guard;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;
import com.solrirel.licensing9.Translation;

/**
 * The style of a bottleneck table: a level at which the condition is not necessary has no
 * required value and shows as NN.
 */
final class Canvas implements Reducer<Double> {

	@Override
	public RangeContext reduce(int row, int column, Double value, Triple<?, ?, Double> table) {
		return value != null && Double.isNaN(value) ? new RangeContext(Translation.Nca_nn.translation()) : null;
	}
}
