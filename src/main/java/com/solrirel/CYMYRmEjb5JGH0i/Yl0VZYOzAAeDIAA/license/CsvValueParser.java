/*
 * Parses one cell's text into null, a Double or a String: enclosing quote signs are stripped
 * first, then the locale's number format is tried, with a fallback for exponent notation.
 */
package com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Turns the text of one cell into its value: null for an empty cell, a Double for a number
 * written in the given locale, or the text itself with its enclosing quote signs removed.
 */
public class CsvValueParser {

	private final String quote;
	private final DecimalFormat format;
	private final char decimalSeparator;

	public CsvValueParser(String quote, Locale locale) {
		this.quote = quote != null ? quote : "";
		this.format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
		this.decimalSeparator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
	}

	/**
	 * @throws IllegalArgumentException when a quoted cell lacks its closing quote sign
	 */
	public Object parse(String cell) {
		if (cell == null) {
			return null;
		}
		String s = cell.trim();
		// Only a cell that starts with the quote sign is unquoted; a lone quote sign is too short
		// and throws, with the original cell as the message.
		if (!quote.isEmpty() && s.startsWith(quote)) {
			if (s.length() < 2 * quote.length() || !s.endsWith(quote)) {
				throw new IllegalArgumentException(cell);
			}
			// Doubled quote signs inside collapse to one and the inner text is trimmed again, so a
			// quoted blank cell also becomes null.
			s = s.substring(quote.length(), s.length() - quote.length()).replace(quote + quote, quote).trim();
		}
		if (s.isEmpty()) {
			return null;
		}
		Double number = parseNumber(s);
		return number != null ? number : s;
	}

	private Double parseNumber(String s) {
		ParsePosition position = new ParsePosition(0);
		Number n = format.parse(s, position);
		// The whole text must be consumed: with an English locale 12abc stops after 12, fails
		// here, also fails the fallback and so stays text.
		if (n != null && position.getIndex() == s.length()) {
			return n.doubleValue();
		}
		// Exponent notation, which the locale format does not read.
		if (decimalSeparator == '.' || s.indexOf('.') < 0) {
			try {
				return Double.parseDouble(decimalSeparator == '.' ? s : s.replace(decimalSeparator, '.'));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
