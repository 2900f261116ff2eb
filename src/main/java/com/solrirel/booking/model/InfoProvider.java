package com.solrirel.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;

import lombok.Getter;

/**
 * The loadings (LAMBDA) of a CB-SEM model: which cells are parameters (the non-zero cells of the loading pattern), their values
 * (infinite for a free parameter, the value for a fixed one) and the groups of cells constrained
 * to one value.
 */
public class InfoProvider extends SplitterBase {
	@Getter
	private LoadingMatrix<Construct2, Model> source;
	@Getter
	private Matrix<Construct2, Model> matrix;

	public InfoProvider(LoadingMatrix<Construct2, Model> source, Matrix<Construct2, Model> matrix, Map<String, List<MatrixPoint>> groups) {
		super(MatrixType.LAMBDA, groups);
		this.source = source;
		this.matrix = matrix;
	}

	private List<MatrixPoint> points() {
		return nonZeroPoints(source);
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
