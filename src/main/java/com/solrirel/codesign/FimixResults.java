package com.solrirel.codesign;

/**
 * An estimator of the correlation of two variables of which at least one is seen only through
 * ordered categories.
 */
public interface FimixResults {

	/** The estimated correlation. */
	double estimate();
}
