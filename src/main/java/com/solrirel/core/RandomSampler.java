/*
 * Seeded pseudo-random integer generation, where the same seed always gives the same array: either
 * values reduced below a bound, or a shuffle of every value in a range.
 */
package com.solrirel.core;

import java.util.Random;

public class RandomSampler {
	/** Returns a array of seeded random integers less than a given bound. */
	public static int[] seededRandomInts(long seed, int bound, int nrPseudoRandoms) {
		var random = new Random(seed);
		int[] pseudoRandoms = new int[nrPseudoRandoms];
		for (int i = 0; i < pseudoRandoms.length; i++) { 
			// nextInt(Integer.MAX_VALUE) is never negative, so the modulo keeps values in
			// 0..bound-1; a bound of zero throws.
			pseudoRandoms[i] = random.nextInt(Integer.MAX_VALUE) % bound; 
		}
		return pseudoRandoms;
	}
	
	/** Returns a distinct, pseudo-random sample. Beware that more than the values within the range AND the available integers will lead in blocked execution. */
	public static int[] distinctSample(long seed, int origin, int boundExclusive) {
		final int[] pseudoRandoms = new Random(seed)
			.ints(origin, boundExclusive)
			.distinct()
			.limit((long) boundExclusive - origin)
			.toArray();
		
		return pseudoRandoms;
	}
}
