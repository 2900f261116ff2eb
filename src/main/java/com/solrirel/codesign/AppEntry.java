/*
 * Counts how often each pair of values occurs in two equally long value arrays.
 */
package com.solrirel.codesign;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * The contingency table of two category variables: one row per category of the first, one
 * column per category of the second, in ascending order of the category values, holding the
 * number of cases with both.
 */
public class AppEntry {

	private final double[][] data;

	public AppEntry(double[] first, double[] second) {
		if (first.length != second.length)
			throw new IllegalArgumentException("The variables have different lengths.");
		// The sorted distinct values, so the row index of a value is its rank. For example, first
		// {1, 2, 2} and second {5, 5, 7} give rows [1, 2], cols [5, 7] and data [[1, 0], [1, 1]].
		double[] rows = new TreeSet<>(Arrays.stream(first).boxed().toList()).stream().mapToDouble(Double::doubleValue).toArray();
		double[] cols = new TreeSet<>(Arrays.stream(second).boxed().toList()).stream().mapToDouble(Double::doubleValue).toArray();
		data = new double[rows.length][cols.length];
		for (int i = 0; i < first.length; i++)
			data[Arrays.binarySearch(rows, first[i])][Arrays.binarySearch(cols, second[i])]++;
	}

	public double[][] getData() {
		return data;
	}
}
