/*
 * Lists the licence feature codes; the constants are used as they stand. fromName maps a text to
 * its constant by exact, case-sensitive comparison with the constant name.
 */
package com.solrirel.license;

/**
 * The features a licence grants. A licence names its features by these constant names, e.g. the
 * pipe-separated FEATURES field of a floating licence.
 */
public enum LicenseFeature {
	BT,
	BTC,
	CB,
	CBBT,
	CBPCA,
	CHACU,
	CTA,
	DAKMM,
	DEVOP,
	DFCOV,
	DFRAW,
	EXCHA,
	EXCSV,
	EXIMG,
	EXR,
	FIMIX,
	GSCA,
	GSCAB,
	INCSV,
	INSPS,
	INXLS,
	IPA,
	KLUDS,
	LMADSD,
	LR,
	MCOMP,
	MGA,
	MGAC,
	MOBOR,
	MOCOL,
	MOEDG,
	MOTHM,
	MR,
	MRBT,
	MUDKKA,
	NCA,
	NCAPE,
	ORDBT,
	ORDPL,
	PERM,
	PERMC,
	PLPCA,
	PLS,
	PLSC,
	POS,
	PRC,
	PRCBT,
	PRED,
	REHTM,
	REINT,
	REXLS,
	SHWSR,
	UNLDF,
	/** Converting a model to another model type. */
	CONVM;

	/**
	 * The feature with exactly this name, or null when no feature has it.
	 */
	public static LicenseFeature fromName(String name) {
		// This is a linear scan over all constants. Unlike valueOf, it returns null for an unknown
		// or null name instead of throwing.
		for (LicenseFeature feature : values()) {
			if (feature.name().equals(name)) {
				return feature;
			}
		}
		return null;
	}
}
