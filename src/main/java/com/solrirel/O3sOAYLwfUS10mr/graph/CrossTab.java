/*
 * Table of double values addressed by row and column headers or by position, with a corner label.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

public interface CrossTab {
	String getLeftCornerDescription();

	String[] getColumnHeaders();
	
	String[] getRowHeaders();

	int rows();

	int columns();

	double get(String rowHeader, String columnHeader);

	double get(int row, int column);
	
	Triple<String, String, Double> toMatrix();
}
