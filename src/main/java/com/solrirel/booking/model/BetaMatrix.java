/*
 * Fills the base class as the BETA matrix with the constrained groups and keeps the path graph and
 * value matrix; each build call streams the graph afresh, so changes to it since construction are
 * reflected, and hands the cells and matrix to the base class helpers.
 */
package com.solrirel.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.license.client.Model;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;

import lombok.Getter;

/**
 * The paths between the latent variables (BETA) of a CB-SEM model: which cells are parameters (the edges of the path graph), their values
 * (infinite for a free parameter, the value for a fixed one) and the groups of cells constrained
 * to one value.
 */
public class BetaMatrix extends SplitterBase {
	@Getter
	private AdjacencyMatrix<Model> source;
	@Getter
	private Matrix<Model, Model> matrix;

	public BetaMatrix(AdjacencyMatrix<Model> source, Matrix<Model, Model> matrix, Map<String, List<MatrixPoint>> groups) {
		super(MatrixType.BETA, groups);
		this.source = source;
		this.matrix = matrix;
	}

	private List<MatrixPoint> points() {
		// The flag is false here, while ApplicationEntry streams its error graph with true.
		return source.stream(false).collect(java.util.stream.Collectors.toList());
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
