package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.List;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * A table of values with optional row and column headers, as reports show and export it.
 *
 * @param <R> row label type
 * @param <C> column label type
 * @param <V> cell value type
 */
public interface Triple<R, C, V> {

	int rows();

	int columns();

	V getValue(int row, int column);

	boolean hasRowHeaders();

	boolean hasColumnHeaders();

	/** The text of the row's header, null when the row has none. */
	String getRowHeader(int row);

	/** One text per column, null for a column without a header. */
	List<String> getColumnHeaders();

	String getLeftCornerDescription();

	LocalizedMessage getTitle();

	/** The table as an R expression that rebuilds it. */
	String toRExpression();
}
