package com.solrirel.license6.client.base.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.AdjacencyMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

/**
 * Beta: the paths among the constructs and the indicators that form them (see {@link ClassAnchor2#buildConstructMatrices()}).
 */
public class MatrixBundle extends ParameterPattern<AdjacencyMatrix<Model>, Model, Model> {

	public MatrixBundle(AdjacencyMatrix<Model> design, Matrix<Model, Model> constraints, Map<String, List<MatrixPoint>> groups) {
		super(design, constraints, groups);
	}
}
