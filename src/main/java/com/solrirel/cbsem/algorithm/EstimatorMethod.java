/*
 * Lists the estimator methods a calculation can select and maps each one to a translated display
 * label.
 */
package com.solrirel.cbsem.algorithm;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum EstimatorMethod {
	ML, GLS, ULS, WLS, DWLS, MLR, MLM;

	public LocalizedMessage describeLabel() {
		return getLabel();
	}

	/**
	 * The identifier is the constant's name, so renaming a constant changes its identifier.
	 */
	public String getId() {
		return name();
	}

	public LocalizedMessage getLabel() {
		switch (this) {
		case ML: return Translation.CbsemBasicAlgorithm_ML;
		case GLS: return Translation.CbsemBasicAlgorithm_GLS;
		case ULS: return Translation.CbsemBasicAlgorithm_ULS;
		case WLS: return Translation.CbsemBasicAlgorithm_WLS;
		case DWLS: return Translation.CbsemBasicAlgorithm_DWLS;
		case MLR: return Translation.CbsemBasicAlgorithm_MLR;
		case MLM: return Translation.CbsemBasicAlgorithm_MLM;
		// Reached only by a constant that has no case of its own above.
		default: return null;
		}
	}
}
