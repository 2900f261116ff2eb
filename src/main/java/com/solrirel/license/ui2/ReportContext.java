/*
 * Bundles four yes/no model flags and a number-format locale, set through one constructor and read
 * back through getters.
 */
package com.solrirel.license.ui2;

import com.solrirel.api.model.YesNo;
import com.solrirel.api.settings.NumberFormatLocale;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ReportContext {
	
	private YesNo primaryModel;
	private YesNo secondaryModel;
	/**
	 * Lombok takes constructor arguments in field order, so the locale is the third argument,
	 * between the secondary and tertiary flags.
	 */
	private NumberFormatLocale numberLocale;
	private YesNo tertiaryModel;
	private YesNo quaternaryModel;

}
