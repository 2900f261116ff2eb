package com.solrirel.integrity5;

import com.solrirel.license4.Language;

import java.util.Map;

/**
 * This enum holds all error codes.
 *
 */
public enum ErrorCode implements DisplayNamed {

	SINGULAR_MATRIX,

	SEGMENT_TOO_SMALL,

	CTA_PLS_NO_LV_WITH_4_OR_MORE_INDICATORS_EXIST,

	PARALLEL_PROCESSING_FAIlED,

	OUT_OF_MEMORY,

	ZERO_VECTOR_DURING_OUTER_WEIGHTS_ESTIMATION,

	UNDEFINED_VALUES_DURING_OUTER_WEIGHTS_ESTIMATION,

	SAMPLE_SIZE_TOO_SMALL,

	DATAFILE_PROBLEM,

	UNEXPECTED_ERROR,

	CBSEM_OPTIMIZATION_DID_NOT_CONVERGE,

	CBSEM_NON_POSITIVE_DEFINITE_MATRIX,

	CBSEM_COVARIANCE_STRUCTURE_NOT_IDENTIFIED,

	CBSEM_MEAN_STRUCTURE_NOT_IDENTIFIED,

	CBSEM_MIXED_AND_EMPTY_CONSTRUCTS_NOT_ALLOWED_IN_MODERATION,

	COPULA_FOR_BINARY_VARIABLE,

	COPULA_BINARY_NOT_DISJUNCT,

	MODELS_NOT_COMPARABLE;

	static Map<ErrorCode, String> labels;

	@Override
	public String getDisplayName() {
		return labels.get(this);
	}

	/**
	 * Load labels.
	 * 
	 * @param language the {@link Language}
	 */
	public static void loadLabels(Language language) {
		labels = MessageLoader.load("exceptions", language, ErrorCode::valueOf, values());
	}

}
