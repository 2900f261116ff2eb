/*
 * Callback that receives one table value together with the row and column keys locating it.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

public interface CellVisitor<R, C> {
	void visit(R row, C column, double val);
}
