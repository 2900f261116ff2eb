/*
 * Lists the number format choices, each pairing an English or German locale with a choice to show
 * or hide the zero before the decimal point, plus a translated label. It builds Excel and
 * spreadsheet format patterns for a given count of decimal places and maps legacy format styles by
 * constant name.
 */
package com.solrirel.api.settings;

import java.util.Locale;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.NumberFormatStyle;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public enum NumberFormatLocale implements Settings {

	EN(Locale.ENGLISH, false, Translation.PreferencesDialog_US), //
	EN_NO_ZERO(Locale.ENGLISH, true, Translation.PreferencesDialog_US_no_zero), //
	DE(Locale.GERMAN, false, Translation.PreferencesDialog_europe), //
	DE_NO_ZERO(Locale.GERMAN, true, Translation.PreferencesDialog_europe_no_zero)//
	;

	private final Locale locale;
	private final boolean hideZeroBeforeDecimalPoint;

	private LocalizedMessage translationKey;

	NumberFormatLocale(Locale locale, boolean hideZeroBeforeDecimalPoint, LocalizedMessage translationKey) {
		this.locale = locale;
		this.hideZeroBeforeDecimalPoint = hideZeroBeforeDecimalPoint;
		this.translationKey = translationKey;
	}

	public Locale getLocale() {
		return locale;
	}

	public LocalizedMessage getTranslationKey() {
		return translationKey;
	}

	public String getDescription() {
		return translationKey.translation();
	}

	public boolean isHideZeroBeforeDecimalPoint() {
		return hideZeroBeforeDecimalPoint;
	}

	public String getExcelNumberFormat(int decimalPlaces) {
		StringBuffer pattern = new StringBuffer();
		// For 2 places this gives "0.00", or ".00" when the zero is hidden; a count of zero or
		// less leaves only the prefix.
		pattern.append(isHideZeroBeforeDecimalPoint() ? "." : "0.");
		for (int j = 0; j < decimalPlaces; j++) {
			pattern.append("0");
		}
		return pattern.toString();
	}

	public String getSpreadsheetNumberFormat(int decimalPlaces) {
		StringBuffer pattern = new StringBuffer("###");
		// The grouping comma is added only when the zero is shown, so 2 places give "###,##0.00"
		// versus "#####0.00".
		if (!isHideZeroBeforeDecimalPoint()) {
			pattern.append(",");
		}
		pattern.append("##0.");
		for (int j = 0; j < decimalPlaces; j++) {
			pattern.append("0");
		}
		return pattern.toString();
	}

	public static NumberFormatLocale migrateFrom(NumberFormatStyle oldFormatStyle) {
		if (oldFormatStyle != null) {
			// valueOf throws IllegalArgumentException if the legacy name has no constant here.
			return NumberFormatLocale.valueOf(oldFormatStyle.name());
		}
		return null;
	}
}
