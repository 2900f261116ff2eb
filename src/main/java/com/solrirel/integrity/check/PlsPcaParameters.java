/*
 * Holds the two results of a PLS PCA run: one principal component analysis over all indicators
 * together, and one per construct keyed by Construct3. The constructor takes both as given and the
 * getters hand them back unchanged, so nothing is computed or checked here.
 */
package com.solrirel.integrity.check;

import java.util.Map;

import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;
import com.solrirel.license6.IndicatorModel;

/**
 * The result of a PLS PCA run: the principal component analysis of all indicators together and
 * one of each construct's indicators.
 */
public class PlsPcaParameters implements IndicatorModel {

	private final PrincipalComponentAnalysis<Construct2, Construct2> pcaAnalysis;
	private final Map<Construct3, PrincipalComponentAnalysis<Construct2, Construct2>> constructResults;

	public PlsPcaParameters(PrincipalComponentAnalysis<Construct2, Construct2> pcaAnalysis,
			Map<Construct3, PrincipalComponentAnalysis<Construct2, Construct2>> constructResults) {
		this.pcaAnalysis = pcaAnalysis;
		this.constructResults = constructResults;
	}

	public PrincipalComponentAnalysis<Construct2, Construct2> getPcaAnalysis() {
		return pcaAnalysis;
	}

	/** One analysis a construct, in the order of the model's constructs. */
	public Map<Construct3, PrincipalComponentAnalysis<Construct2, Construct2>> getConstructResults() {
		return constructResults;
	}
}
