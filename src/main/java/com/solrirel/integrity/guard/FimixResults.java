package com.solrirel.integrity.guard;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One condition of a necessary condition analysis: its observations against the outcome, the
 * CR-FDH line's coefficients (intercept, slope; null without a line) and the CE-FDH peer points.
 */
@Getter
@AllArgsConstructor(staticName = "create")
public class FimixResults {

	private final Construct2 outcome;
	private final Construct2 condition;
	private final double[] conditionValues;
	private final double[] outcomeValues;
	private final Matrix<?, ?> coefficients;
	private final Matrix<?, ?> peerPoints;
}
