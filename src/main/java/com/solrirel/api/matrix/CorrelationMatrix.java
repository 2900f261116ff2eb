/*
 * Keeps names and values side by side: row and column i of values belong to names.get(i). Name
 * lookups use a linear search.
 */
package com.solrirel.api.matrix;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.Settings;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A square matrix of indicator covariances or correlations, with the indicator names as row and
 * column keys, as stored in a data file's settings.
 */
@Data
@NoArgsConstructor
public class CorrelationMatrix implements Settings {

	private List<String> names = new ArrayList<>();

	private double[][] values = new double[0][0];

	public CorrelationMatrix(List<String> names, double[][] values) {
		// Copies the name list but keeps the given values array itself, so later writes to that
		// array show through.
		this.names = new ArrayList<>(names);
		this.values = values;
	}

	/**
	 * The entry for two indicators by name.
	 *
	 * @throws IllegalArgumentException when a name is not in the matrix
	 */
	public double get(String row, String column) {
		return get(indexOf(row), indexOf(column));
	}

	/**
	 * An index out of range throws ArrayIndexOutOfBoundsException.
	 */
	public double get(int row, int column) {
		return values[row][column];
	}

	/**
	 * A missing name throws instead of passing -1 on. With duplicate names, the first one wins.
	 */
	private int indexOf(String name) {
		int index = names.indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException(name);
		}
		return index;
	}
}
