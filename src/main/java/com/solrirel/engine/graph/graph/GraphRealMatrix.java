/*
 * Copies a column-major array into a rows-by-columns matrix. Element i + j * rows goes to row i,
 * column j, so {1, 2, 3, 4} with 2 rows gives rows (1, 3) and (2, 4).
 */
package com.solrirel.engine.graph.graph;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;

/**
 * A commons-math matrix filled from column-major values, as the labelled matrices store them.
 */
public class GraphRealMatrix extends Array2DRowRealMatrix {

	private static final long serialVersionUID = 1L;

	public GraphRealMatrix(int rows, int columns, double[] columnMajor) {
		super(rows, columns);
		for (int j = 0; j < columns; j++)
			for (int i = 0; i < rows; i++)
				setEntry(i, j, columnMajor[i + j * rows]);
	}
}
