/*
 * Declares a package-private abstract base whose subclasses turn one Matrix of String to
 * Construct2 into an array of such matrices.
 */
package com.solrirel.licensing.verify;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct2;

abstract class ParameterFactory
{
	public abstract Matrix<String,
			Construct2>[] createParameters(
				final Matrix<String, Construct2> graph,
				final int startAt, final boolean nullAlone);


	/**
	 * Takes the same graph and start index as the method above, but takes a String-to-String
	 * matrix instead of the boolean flag.
	 */
	public abstract Matrix<String,
			Construct2>[] createParametersWithHelp(
				final Matrix<String, Construct2> graph,
				final int startAt, final Matrix<String, String> helpGraph);
}
