package com.solrirel.catalog.item;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;

/**
 * The result of a permutation test of two case groups: for each estimate, the values of both
 * groups, their difference, the mean and quantiles of the permuted differences and the p value;
 * the MICOM steps (none with consistent PLS); and the permuted differences of each sample.
 */
public record Canvas(
		Matrix<Link<Construct3, Construct3>, String> pathCoefficients,
		Matrix<Path2<Construct3>, String> specificIndirectEffects,
		Matrix<Link<Construct3, Construct3>, String> totalIndirectEffects,
		Matrix<Link<Construct3, Construct3>, String> totalEffects,
		Matrix<Link<Construct2, Construct3>, String> outerLoadings,
		Matrix<Link<Construct2, Construct3>, String> outerWeights,
		Matrix<Construct3, String> rSquare,
		Matrix<Construct3, String> rSquareAdjusted,
		Matrix<Link<Construct3, Construct3>, String> fSquare,
		Matrix<Construct3, String> averageVarianceExtracted,
		Matrix<Construct3, String> compositeReliability,
		Matrix<Construct3, String> rhoA,
		Matrix<Construct3, String> cronbachsAlpha,
		Matrix<Construct3, String> micomOriginal,
		Matrix<Construct3, String> micomMeans,
		Matrix<Construct3, String> micomPValues,
		Matrix<String, Link<Construct3, Construct3>> permutationPathCoefficients,
		Matrix<String, Link<Construct2, Construct3>> permutationOuterLoadings,
		Matrix<String, Link<Construct2, Construct3>> permutationOuterWeights,
		Matrix<String, Construct3> permutationMicom) implements IndicatorModel {
}
