/*
 * Fills the base class as the THETA matrix with the constrained groups, and keeps the error graph
 * and value matrix. Both build methods recompute the parameter cells from the graph on every call
 * and pass them, with the value matrix, to the base class helpers for free and fixed groups.
 */
package com.solrirel.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;

import lombok.Getter;

/**
 * The indicator error (co)variances (THETA) of a CB-SEM model: which cells are parameters (one triangle of the symmetric error graph), their values
 * (infinite for a free parameter, the value for a fixed one) and the groups of cells constrained
 * to one value.
 */
public class ApplicationEntry extends SplitterBase {
	@Getter
	private AdjacencyMatrix<Construct2> source;
	@Getter
	private Matrix<Construct2, Construct2> matrix;

	public ApplicationEntry(AdjacencyMatrix<Construct2> source, Matrix<Construct2, Construct2> matrix, Map<String, List<MatrixPoint>> groups) {
		super(MatrixType.THETA, groups);
		this.source = source;
		this.matrix = matrix;
	}

	private List<MatrixPoint> points() {
		// Streams the graph with the flag true, where BetaMatrix passes false; the result is a new
		// list on each call.
		return source.stream(true).collect(java.util.stream.Collectors.toList());
	}

	@Override
	public List<List<MatrixPoint>> buildInfiniteGroups() {
		return infiniteGroups(points(), matrix);
	}

	@Override
	public List<List<MatrixPoint>> buildFiniteGroups() {
		return finiteGroups(points(), matrix);
	}
}
