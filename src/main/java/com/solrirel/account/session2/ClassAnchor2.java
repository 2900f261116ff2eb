package com.solrirel.account.session2;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The group comparison tests whose result tables the multigroup report labels: the bootstrap
 * results, the bias-corrected confidence intervals, the PLS-MGA, the parametric test and the
 * Welch-Satterthwaite test.
 */
public enum ClassAnchor2 {
	BOOTSTRAPP(Translation.MgaAlgorithm_bootstrapping_results),
	CI_BIAS_COR(Translation.MgaAlgorithm_confidence_intervals_bias_corrected),
	HENSELER(Translation.MgaAlgorithm_pls_mga),
	CHIN(Translation.MgaAlgorithm_parametric_test),
	SATTERTHWAIT(Translation.MgaAlgorithm_welch_satterthwait_test);

	private final LocalizedMessage label;

	ClassAnchor2(LocalizedMessage label) {
		this.label = label;
	}

	public LocalizedMessage getLabel() {
		return label;
	}
}
