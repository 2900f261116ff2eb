/*
 * Turns the cumulative shares of a tallied set of values into standard normal quantiles, sums the
 * standard normal density at those points, and returns weight times scale divided by that sum.
 */
package com.solrirel.codesign;

import java.util.Iterator;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.Frequency;

public class NormalDensityRatio {
	private double scale;
	private Frequency frequency;
	private double weight;
	private NormalDistribution normal;

	public NormalDensityRatio(double scale, double weight, Frequency frequency) {
		this.scale = scale;
		this.weight = weight;
		this.frequency = frequency;
		this.normal = new NormalDistribution();
	}

	// Standard normal quantiles of the cumulative shares of every value except the last one.
	public double[] inverseCumulativeValues() {
		double cumVal[];
		cumVal = new double[this.frequency.getUniqueCount() - 1];
		Iterator iter = this.frequency.valuesIterator();
		Comparable v = null;
		int i = 0;
		while (iter.hasNext()) {
			v = (Comparable) iter.next();
			// The last value's cumulative share is 1, whose standard normal quantile is infinite,
			// so that value is left out.
			if (iter.hasNext()) {
				cumVal[i] = normal.inverseCumulativeProbability(this.frequency.getCumPct(v));
				i++;
			}
		}
		return cumVal;
	}

	public double computeWeightedDensityRatio() {
		double sum = 0;
		double[] cumVal = inverseCumulativeValues();
		for (int i = 0; i < cumVal.length; i++) {
			sum += normal.density(cumVal[i]);
		}
		// With only one distinct value, the array is empty and the sum stays 0.
		if (sum == 0)
			return Double.NaN;

		double pop = this.frequency.getSumFreq();
		return this.weight * this.scale / sum;
	}

}
