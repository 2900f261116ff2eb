/*
 * Lists the three ways a FIMIX repetition can end. Each constant carries the integer that the
 * status table stores and a translated label, both read back through plain getters. Only
 * isConverged and getStyle look at which constant it is.
 */
package com.solrirel.account.session;

import com.solrirel.certcheck.RangeContext;
import com.solrirel.licensing9.Translation;

/**
 * How a FIMIX repetition ended: converged (the log-likelihood changed less than the stop
 * criterion), stopped at the maximum number of iterations, or stopped because a segment became too
 * small to estimate its regressions.
 */
enum RepetitionStatus {
	CONVERGED(0, Translation.FimixAlgorithm_converged),
	NOT_CONVERGED(1, Translation.FimixAlgorithm_not_converged),
	SEGMENT_TOO_SMALL(2, Translation.FimixAlgorithm_error_segment_too_small);

	private final int code;
	private final Translation label;

	RepetitionStatus(int code, Translation label) {
		this.code = code;
		this.label = label;
	}

	public boolean isConverged() {
		return this == CONVERGED;
	}

	/** The number the status table holds for the status. */
	public int getCode() {
		return code;
	}

	/** How the status table shows the status of a repetition that is not the best one. */
	public RangeContext.Style getStyle() {
		// Only CONVERGED gets the PLAIN style, so NOT_CONVERGED and SEGMENT_TOO_SMALL both get
		// BLACK_FAT.
		return this == CONVERGED ? RangeContext.Style.PLAIN : RangeContext.Style.BLACK_FAT;
	}

	/** The text the status table shows. */
	public String getLabel() {
		return label.translation();
	}
}
