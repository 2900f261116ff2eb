package com.solrirel.algorithm.process.bootstrapping.sample;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;

/**
 * What the report of a PROCESS bootstrapping reads of the estimate of the original sample.
 */
public interface SampleData {

	/** The indicator data the variables of the original sample were formed from. */
	Matrix<String, Construct2> samples();
}
