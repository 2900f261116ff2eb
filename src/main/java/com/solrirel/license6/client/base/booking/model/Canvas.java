package com.solrirel.license6.client.base.booking.model;

import java.util.List;
import java.util.Map;

import com.solrirel.license.client.Model;
import com.solrirel.license6.Construct2;
import com.solrirel.O3sOAYLwfUS10mr.graph.LoadingMatrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.MatrixPoint;

/**
 * Nu: the means (intercepts) of the indicators, one column (see {@link ClassAnchor2#buildPointMeanMatrices}).
 */
public class Canvas extends ParameterPattern<LoadingMatrix<Construct2, Integer>, Construct2, Integer> {

	public Canvas(LoadingMatrix<Construct2, Integer> design, Matrix<Construct2, Integer> constraints, Map<String, List<MatrixPoint>> groups) {
		super(design, constraints, groups);
	}

	/** The intercept design, as the report names it. */
	public LoadingMatrix<Construct2, Integer> getInterceptDesign() {
		return getDesign();
	}
}
