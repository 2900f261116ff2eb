package com.solrirel.license6.client.base.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

/**
 * Lambda: the loadings of the indicators on the constructs and on themselves (see {@link ClassAnchor2#buildLoadingMatrices()}).
 */
public class LoadingBlockMatrices extends ParameterPattern<LoadingMatrix<Construct2, Model>, Construct2, Model> {

	public LoadingBlockMatrices(LoadingMatrix<Construct2, Model> design, Matrix<Construct2, Model> constraints, Map<String, List<MatrixPoint>> groups) {
		super(design, constraints, groups);
	}

	/** The loading design, as the report names it. */
	public LoadingMatrix<Construct2, Model> getLoadingDesign() {
		return getDesign();
	}
}
