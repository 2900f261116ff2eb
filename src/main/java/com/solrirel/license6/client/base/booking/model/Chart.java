package com.solrirel.license6.client.base.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

/**
 * Alpha: the means of the constructs and of the indicators that form them, one column (see {@link ClassAnchor2#buildMeanMatrices}).
 */
public class Chart extends ParameterPattern<LoadingMatrix<Model, Integer>, Model, Integer> {

	public Chart(LoadingMatrix<Model, Integer> design, Matrix<Model, Integer> constraints, Map<String, List<MatrixPoint>> groups) {
		super(design, constraints, groups);
	}

	/** The intercept design, as the report names it. */
	public LoadingMatrix<Model, Integer> getInterceptDesign() {
		return getDesign();
	}
}
