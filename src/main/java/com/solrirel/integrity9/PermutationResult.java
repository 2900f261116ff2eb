/*
 * Holds the permutation-test output for the two ceiling lines as two parallel sets of four fields.
 * Lombok's @Data generates the getters that PermutationTask reads, along with setters, equals,
 * hashCode and toString.
 */
package com.solrirel.integrity9;

import com.solrirel.O3sOAYLwfUS10mr.graph.BootstrapResult;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.IndicatorModel;

import lombok.Data;

/**
 * The result of the NCA permutation test, for the CE-FDH and the CR-FDH ceiling line each: the
 * effect sizes of every permutation (one row per permutation), the test table (original effect
 * size, threshold and p value per condition), the permutation samples and the p values.
 */
@Data
public class PermutationResult implements IndicatorModel {

	/**
	 * The CE fields and the CR fields mirror each other. The matrix has a string row key per
	 * permutation and a construct column. The test table is keyed the other way round: one row per
	 * condition, with string column headings.
	 */
	private Matrix<String, Construct2> ceMatrix;
	private Matrix<Construct2, String> ceTest;
	private BootstrapResult<Construct2, Construct2> ceSamples;
	private Matrix<Construct2, Construct2> cePValue;

	private Matrix<String, Construct2> crMatrix;
	private Matrix<Construct2, String> crTest;
	private BootstrapResult<Construct2, Construct2> crSamples;
	private Matrix<Construct2, Construct2> crPValue;
}
