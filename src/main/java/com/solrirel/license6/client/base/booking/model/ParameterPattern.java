package com.solrirel.license6.client.base.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

/**
 * One parameter matrix of a CB-SEM model as {@link ClassAnchor2} builds it: the design (which
 * cells are parameters), the constraints (the value a cell is fixed to, positive infinity where
 * it is free) and the labels that tie two or more cells to one parameter.
 *
 * @param <P> the type of the design matrix
 * @param <R> row labels
 * @param <C> column labels
 */
abstract class ParameterPattern<P extends Matrix<R, C>, R, C> {
	private final P design;
	private final Matrix<R, C> constraints;
	private final Map<String, List<MatrixPoint>> groups;

	ParameterPattern(P design, Matrix<R, C> constraints, Map<String, List<MatrixPoint>> groups) {
		this.design = design;
		this.constraints = constraints;
		this.groups = groups;
	}

	public P getDesign() {
		return design;
	}

	public Matrix<R, C> getConstraints() {
		return constraints;
	}

	/** The cells of each label used at two or more cells, by label. */
	public Map<String, List<MatrixPoint>> getGroups() {
		return groups;
	}
}
