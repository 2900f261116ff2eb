/*
 * Stores one tetrad as four indicator positions with a number and a label. evaluate reads the four
 * covariances by position from a labelled matrix. gradient writes the tetrad's four partial
 * derivatives into a vector whose slots come from a pair table.
 */
package com.solrirel.floatinglicense2;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;

/**
 * One tetrad of a construct's indicators g, h, i, j: the difference sigma_gh * sigma_ij - sigma_gi
 * * sigma_hj of their covariances, which vanishes when one factor explains all four.
 */
public final class JobLabelType {

	private final int number;
	private final int g, h, i, j;
	private final String label;

	public JobLabelType(int number, int g, int h, int i, int j, String label) {
		this.number = number;
		this.g = g;
		this.h = h;
		this.i = i;
		this.j = j;
		this.label = label;
	}

	/** The tetrad's value in the given covariance (or correlation) matrix. */
	public double evaluate(Matrix<Construct2, Construct2> covariances) {
		return covariances.get(g, h) * covariances.get(i, j) - covariances.get(g, i) * covariances.get(h, j);
	}

	/** The derivatives of the tetrad with respect to each covariance, indexed by {@code pairs}. */
	public double[] gradient(double[][] covariances, int[][] pairs) {
		// one derivative per pair of the k indicators: k(k-1)/2
		double[] result = new double[pairs.length * (pairs.length - 1) / 2];
		// The derivative for sigma_gh is sigma_ij, and for sigma_gi it is -sigma_hj. Each pairs
		// entry must lie below k(k-1)/2, so 0 to 5 for k = 4.
		result[pairs[g][h]] += covariances[i][j];
		result[pairs[i][j]] += covariances[g][h];
		result[pairs[g][i]] -= covariances[h][j];
		result[pairs[h][j]] -= covariances[g][i];
		return result;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return number + ": " + label;
	}
}
