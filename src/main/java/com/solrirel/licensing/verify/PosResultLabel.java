/*
 * Gives each POS result table a constant that callers use as its key. The constant carries the
 * Translation of the table's title, which getLabel hands back for display.
 */
package com.solrirel.licensing.verify;

import com.solrirel.licensing9.Translation;

/**
 * The titles of the tables POS reports for the model estimated on all rows and for the initial
 * partition, next to the tables of the segments.
 */
enum PosResultLabel {
	ORIGINAL_R2(Translation.PosAlgorithm_original_sample_r_square),
	ORIGINAL_PC(Translation.PosAlgorithm_original_path_coefficients),
	ORIGINAL_TOTAL(Translation.PosAlgorithm_original_total_effects),
	ORIGINAL_INDIRECT(Translation.PosAlgorithm_original_indirect_effects),
	ORIGINAL_LOADINGS(Translation.PosAlgorithm_original_outer_loadings),
	ORIGINAL_WEIGHTS(Translation.PosAlgorithm_original_outer_weights),
	INIT_PC(Translation.PosAlgorithm_initial_path_coefficients);

	/**
	 * Fixed for each constant when the enum is declared, so a title key never changes at run time.
	 */
	private final Translation label;

	PosResultLabel(Translation label) {
		this.label = label;
	}

	public Translation getLabel() {
		return label;
	}
}
