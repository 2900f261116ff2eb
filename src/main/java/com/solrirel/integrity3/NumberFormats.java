/*
 * Formats numbers for display and for data files, and parses typed input, using the preferences
 * held by LicenseManager2. The number locale, English when unset, sets the decimal sign and
 * whether a leading zero is written. The fraction digits preference, 3 when unset, sets the
 * displayed places. Both public format methods share one private formatter, and toNumber goes
 * through parseDouble.
 */
package com.solrirel.integrity3;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.crypto.LicenseManager2;

/**
 * Formats and parses numbers the way the user chose in the preferences (decimal sign, whether a
 * zero stands before the decimal point, decimal places).
 */
public final class NumberFormats {

	private static final int DEFAULT_DECIMAL_PLACES = 3;
	private static final int MAX_DECIMAL_PLACES = 15;

	private NumberFormats() {
	}

	/**
	 * A number for display with the chosen number of decimal places; an empty text for null.
	 */
	public static String format(Number value) {
		Integer places = LicenseManager2.getInstance().getPreferences().getFractionDigits();
		return format(value, places != null ? places : DEFAULT_DECIMAL_PLACES, false);
	}

	/**
	 * A number with all of its decimal places (up to 15), as written into data files.
	 */
	public static String formatNumber(Number value) {
		return format(value, MAX_DECIMAL_PLACES, true);
	}

	private static String format(Number value, int places, boolean optionalPlaces) {
		if (value == null) {
			return "";
		}
		double d = value.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return Double.toString(d);
		}
		NumberFormatLocale locale = locale();
		// Display uses fixed places, so "0.000" writes 2.5 as 2.500. Data files use optional ones,
		// "0." plus fifteen #, which writes 2.5 as 2.5. With the leading zero hidden, 0.5 shows as
		// .500.
		StringBuilder pattern = new StringBuilder(locale.isHideZeroBeforeDecimalPoint() ? "#." : "0.");
		for (int i = 0; i < places; i++) {
			pattern.append(optionalPlaces ? '#' : '0');
		}
		DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(locale.getLocale()));
		// No grouping separators, so the text reads back through parseDouble.
		format.setGroupingUsed(false);
		String text = format.format(d);
		// "#." gives "" for zero and the pattern may leave a lone decimal sign
		if (text.isEmpty() || text.equals("-")) {
			return "0";
		}
		char sep = format.getDecimalFormatSymbols().getDecimalSeparator();
		// With zero places the pattern itself ends in the separator, so a trailing separator is
		// cut off.
		return text.charAt(text.length() - 1) == sep ? text.substring(0, text.length() - 1) : text;
	}

	public static boolean isWholeNumber(Double value) {
		return value != null && !Double.isInfinite(value) && value == Math.rint(value);
	}

	/**
	 * Reads a number written with a decimal point or the decimal sign of the chosen locale; the
	 * default when the text is no number.
	 */
	public static Double parseDouble(String text, Double defaultValue) {
		if (text == null || text.isBlank()) {
			return defaultValue;
		}
		String s = text.trim();
		char sep = DecimalFormatSymbols.getInstance(locale().getLocale()).getDecimalSeparator();
		// The locale's separator is read as a decimal point only when the text has no point. With
		// a comma locale "1,5" becomes 1.5 and "1.5" stays as typed.
		if (sep != '.' && s.indexOf('.') < 0) {
			s = s.replace(sep, '.');
		}
		try {
			double d = Double.parseDouble(s);
			return Double.isNaN(d) ? defaultValue : d;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A number typed in the chosen locale, written with a decimal point as stored in settings;
	 * text that holds no number is returned as it is.
	 */
	public static String toNumber(String text) {
		Double number = parseDouble(text, null);
		if (number == null) {
			return text;
		}
		// Whole numbers below 1e15 in magnitude are written without a fraction, so "3,0" becomes
		// "3" while 2.5 stays "2.5". Larger ones keep Double's form, such as 1.0E15.
		return isWholeNumber(number) && Math.abs(number) < 1e15 ? Long.toString(number.longValue()) : number.toString();
	}

	private static NumberFormatLocale locale() {
		NumberFormatLocale locale = LicenseManager2.getInstance().getPreferences().getNumberLocale();
		return locale != null ? locale : NumberFormatLocale.EN;
	}
}
