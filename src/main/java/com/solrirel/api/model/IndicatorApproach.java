/*
 * Each constant carries the LocalizedMessage for its display text. The Lombok constructor sets it,
 * and getTranslationKey reads it.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How the indicators of an interaction term are built.
 */
@RequiredArgsConstructor
public enum IndicatorApproach implements Settings {
	PRODUCT_INDICATORS(Translation.GenericIndicatorApproach_PRODUCT_INDICATORS),
	MEAN_CENTERING(Translation.GenericIndicatorApproach_MEAN_CENTERING),
	DOUBLE_MEAN_CENTERING(Translation.GenericIndicatorApproach_DOUBLE_MEAN_CENTERING),
	ORTHOGONALIZATION(Translation.GenericIndicatorApproach_ORTHOGONALIZATION);

	/**
	 * Final, and set once for each constant.
	 */
	@Getter
	private final LocalizedMessage translationKey;
}
