/*
 * Holds the NU intercept cells of a CB-SEM model with their matrix and derives constraint groups
 * from them through helpers inherited from SplitterBase. The constructor passes MatrixType.NU and
 * the group map up to the base class before it keeps the cells and the matrix. Both build methods
 * then hand the same cells and matrix to infiniteGroups or finiteGroups.
 */
package com.solrirel.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;
import com.solrirel.cbsem.algorithm.algorithm.algorithm.cbsem.CalculationInput.MatrixType;

import lombok.Getter;

/**
 * The indicator intercepts (NU) of a CB-SEM model: which cells are parameters (the listed cells of the intercept column), their values
 * (infinite for a free parameter, the value for a fixed one) and the groups of cells constrained
 * to one value.
 */
public class Canvas extends SplitterBase {
	@Getter
	private List<MatrixPoint> source;
	@Getter
	private Matrix<Construct2, String> matrix;

	public Canvas(List<MatrixPoint> source, Matrix<Construct2, String> matrix, Map<String, List<MatrixPoint>> groups) {
		super(MatrixType.NU, groups);
		this.source = source;
		this.matrix = matrix;
	}

	/**
	 * Returns the stored list itself, not a copy, so both build methods read exactly what the
	 * constructor received.
	 */
	private List<MatrixPoint> points() {
		return source;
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
