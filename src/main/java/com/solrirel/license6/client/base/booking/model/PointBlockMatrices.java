package com.solrirel.license6.client.base.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

/**
 * Theta: the error variances and covariances of the indicators that form no construct (see {@link ClassAnchor2#buildPointMatrices()}).
 */
public class PointBlockMatrices extends ParameterPattern<AdjacencyMatrix<Construct2>, Construct2, Construct2> {

	public PointBlockMatrices(AdjacencyMatrix<Construct2> design, Matrix<Construct2, Construct2> constraints, Map<String, List<MatrixPoint>> groups) {
		super(design, constraints, groups);
	}
}
