/*
 * Splits the data into startAt segments. It takes a permutation of the row indices and hands
 * consecutive slices of it to the segments in turn. The help variant ignores its extra input and
 * always uses the fixed seed.
 */
package com.solrirel.licensing.verify;

import java.util.Random;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.RandomSampler;
import com.solrirel.license6.Construct2;

/**
 * The initial POS partition by a random cut: the rows are shuffled and cut into segments of equal
 * size (the first segments take one row more when the rows do not divide evenly).
 */
class RandomCutParameterFactory extends ParameterFactory {

	/** The shuffle seed when no random seed is asked for, so a run can be repeated. */
	private static final long FIXED_SEED = 295948L;

	@Override
	@SuppressWarnings("unchecked")
	public Matrix<String, Construct2>[] createParameters(final Matrix<String, Construct2> graph, final int startAt,
			final boolean nullAlone) {
		// A fresh seed is drawn only when nullAlone is true; otherwise the fixed seed is used.
		long seed = nullAlone ? new Random().nextLong() : FIXED_SEED;
		int rows = graph.rows();
		// With no rows the sampler is skipped, and every segment gets an empty row selection.
		int[] order = rows == 0 ? new int[0] : RandomSampler.distinctSample(seed, 0, rows);
		Matrix<String, Construct2>[] segments = new Matrix[startAt];
		int from = 0;
		for (int group = 0; group < startAt; group++) {
			// With 10 rows and 3 segments, 10/3 is 3 and 10%3 is 1. Only group 0 gets the extra
			// row, so the sizes are 4, 3 and 3, starting at permutation positions 0, 4 and 7.
			int size = rows / startAt + (group < rows % startAt ? 1 : 0);
			int[] picked = new int[size];
			// Takes the next size entries of the permutation, starting where the previous segment
			// stopped.
			System.arraycopy(order, from, picked, 0, size);
			segments[group] = graph.selectRows(picked);
			from += size;
		}
		return segments;
	}

	/** The help partition is not used by the random cut. */
	@Override
	public Matrix<String, Construct2>[] createParametersWithHelp(final Matrix<String, Construct2> graph,
			final int startAt, final Matrix<String, String> helpGraph) {
		return createParameters(graph, startAt, false);
	}
}
