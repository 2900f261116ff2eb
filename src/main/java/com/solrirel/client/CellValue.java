/*
 * Normalises any raw cell object to one of three states so that cells compare by value. equals and
 * hashCode use the number and the text, and the shared MISSING instance stands for every missing
 * cell.
 */
package com.solrirel.client;

import java.util.Objects;

/**
 * One cell of a data column: a number, a text (category) or missing. Text that reads as a plain
 * number is kept as that number, so a missing-value marker typed as text matches numeric cells.
 */
public final class CellValue {

	private static final CellValue MISSING = new CellValue(null, null);

	private final Double number;
	private final String text;

	private CellValue(Double number, String text) {
		this.number = number;
		this.text = text;
	}

	/**
	 * Null and blank text give a missing cell; numbers (and booleans as 1 or 0) a numeric cell;
	 * any other text a category cell.
	 */
	public static CellValue of(Object value) {
		if (value == null) {
			return MISSING;
		}
		if (value instanceof Number) {
			// Every Number is widened to double, so an Integer 3 and a Double 3.0 give equal
			// cells.
			return new CellValue(((Number) value).doubleValue(), null);
		}
		if (value instanceof Boolean) {
			return new CellValue((Boolean) value ? 1.0 : 0.0, null);
		}
		// Text is trimmed first, so " 7 " parses to 7.0 and a run of spaces becomes missing.
		String s = value.toString().trim();
		if (s.isEmpty()) {
			return MISSING;
		}
		try {
			// Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", which
			// therefore become numeric cells.
			return new CellValue(Double.parseDouble(s), null);
		} catch (NumberFormatException e) {
			// Text that does not parse is kept, already trimmed, as a category.
			return new CellValue(null, s);
		}
	}

	public boolean isNumeric() {
		return number != null;
	}

	public boolean isCategory() {
		return text != null;
	}

	public boolean isMissing() {
		return number == null && text == null;
	}

	public Double getNumber() {
		return number;
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CellValue)) {
			return false;
		}
		CellValue other = (CellValue) o;
		return Objects.equals(number, other.number) && Objects.equals(text, other.text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(number, text);
	}

	@Override
	public String toString() {
		// A missing cell prints as the empty string.
		return isNumeric() ? number.toString() : isCategory() ? text : "";
	}
}
