/*
 * Three orderings, each carrying the localized description shown for it. NodeOrdering sorts by
 * caption only for ALPHABETICALLY; the other two both sort by position along the construct's
 * indicator side.
 */
package com.solrirel.api.model;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The order in which the indicators of a construct are placed around it.
 */
@RequiredArgsConstructor
public enum IndicatorSortOrder implements Settings {
	ALPHABETICALLY(Translation.ConfigurationDialog_alphabetically),
	ORDER_IN_DATAFILE(Translation.ConfigurationDialog_order_in_datafile),
	ORDER_IN_GRAPHICAL_MODEL(Translation.ConfigurationDialog_order_in_graphical_model);

	@Getter
	private final LocalizedMessage description;
}
