/*
 * Holds a configuration value that is either a number or free text, never both: text that parses
 * as a double is kept only as a number, and blank text gives an empty value. format prints whole
 * numbers without a fraction, other numbers through NumberFormats, and text as is.
 */
package com.solrirel.api.model;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.integrity3.NumberFormats;

public final class ConfigValue {
	private Double numberValue;
	private String textValue;
	private ConfigValue(double value) {
		textValue = null;
		numberValue = value;
	}
	private ConfigValue(String value) {
		if (StringUtils.isBlank(value)) 
		{
			textValue = null;
			numberValue = null;
		}
		else 
		{
			// The null fallback makes unparsable text come back as null, so "12" is stored as 12.0
			// with no text, while "abc" keeps its text and has no number.
			Double number = NumberFormats.parseDouble(value, null);
			textValue = number == null ? value : null;
			numberValue = number;
		}
	}
	
	public Double getNumber() {
		return numberValue;
	}
	public String getName() {
		return textValue;
	}


	public boolean isEmpty() {
		return textValue == null && numberValue == null;
	}

	public boolean hasNumber() {
		return numberValue != null;
	}

	public boolean hasText() {
		return textValue != null;
	}

	public boolean isZero() {
		return numberValue != null && 0 == numberValue;
	}
	
	public static ConfigValue ofText(String text) {
		return new ConfigValue(text);
	}
	public static ConfigValue ofNumber(double number) {
		return new ConfigValue(number);
	}
	public String asString() {
		return format();
	}
	public String format()
	{
		if (numberValue != null) 
		{
			if (NumberFormats.isWholeNumber(numberValue ))
				return  "" + numberValue.intValue();
			else
				return NumberFormats.format(numberValue );			
		}
		if (textValue != null) 
			return textValue;
		return "";
	}


	@Override
	public String toString() {
		return format();
	}
}
