/*
 * Formats numbers as text after adding a fixed offset, using NumberFormats, and serves for display
 * only because parsing always throws.
 */
package com.solrirel.licensing4;

import javafx.util.StringConverter;

import lombok.AllArgsConstructor;

import com.solrirel.integrity3.NumberFormats;

@AllArgsConstructor
class OffsetNumberConverter extends StringConverter<Number> {

	private double offset;

	@Override
	public String toString(Number number) {
		return format(number);
	}

	public String format(Number number) {
		// With an offset of 100, the value 5 is formatted as 105 in NumberFormats' style.
		return NumberFormats.format(number.doubleValue() + offset);
	}

	@Override
	public Number fromString(String arg) {
		return parse(arg);
	}
	
	/**
	 * fromString always ends here and throws, so this converter cannot be used where typed text
	 * must be parsed.
	 */
	public Number parse(String string) {
		throw new IllegalArgumentException("Should not be called.");
	}
}
