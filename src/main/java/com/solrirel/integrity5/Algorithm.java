/*
 * Enumerates the analysis kinds and gives each a display name in the chosen language; init must be
 * called before getDisplayName, because names stays null until then.
 */
package com.solrirel.integrity5;

import com.solrirel.license4.Language;

import java.util.Map;

public enum Algorithm implements DisplayNamed {
	BLINDFOLDING,
	BOOTSTRAPPING,
	BOOTSTRAPPINGC,
	CTAPLS,
	FIMIX,
	IPA,
	PLS, 
	MODEL_COMPARISON,
	ORDPLS, 
	ORDBOOTSTRAPPING,
	PLSC, 
	PREDICT, 
	POS, 
	MGA,
	PERMUTATION,
	PROCESS,
	MULTIPLE_REGRESSION,
	MULTIPLE_REGRESSION_BOOTSTRAPPING,
	NECESSARY_CONDITION_ANALYSIS,
	NECESSARY_CONDITION_ANALYSIS_PERMUTATION,
	LOGISTIC_REGRESSION,
	CBSEM_BASIC,
	CBSEM_BOOTSTRAPPING,
	GSCA_BASIC,
	GSCA_BOOTSTRAPPING,
	PLS_PCA,
	CBSEM_PCA;
	
	/**
	 * Filled by init and replaced on each later call, so display names follow the most recently
	 * loaded language.
	 */
	static Map<Algorithm, String> names;
	
	@Override
	public String getDisplayName() {
		return names.get(this);
	}
	
	public static void init(Language language) {
		// Loads the "algorithms" messages, mapping keys to constants through valueOf.
		names = MessageLoader.load("algorithms", language, Algorithm::valueOf, values());
	}
}
