/*
 * Converts between text and numbers for JavaFX controls, fixing the number of decimals and
 * clamping every parsed or formatted value into a range. The range is held in observable values
 * that are read at each conversion, so bounds tied to other properties take effect without
 * rebuilding the converter. Text that cannot be parsed yields the observable default, and values
 * that cannot be formatted yield an empty string.
 */
package com.solrirel.licensing2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;
import javafx.util.StringConverter;

import com.solrirel.crypto.LicenseManager2;

public final class BoundedNumberConverter extends StringConverter<Number> {
	private DecimalFormat format;

	private ObservableDoubleValue minValue, maxValue, defaultValue;

	public BoundedNumberConverter() {
		this(2);
	}

	public BoundedNumberConverter(int decimals) {
		this(decimals, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.d);
	}

	public BoundedNumberConverter(int decimals, double minValue, double maxValue, Double defaultValue) {
		this(decimals, new SimpleDoubleProperty(minValue), new SimpleDoubleProperty(maxValue),
				new SimpleDoubleProperty(defaultValue));
	}

	public BoundedNumberConverter(int decimals, ObservableDoubleValue minValue, ObservableDoubleValue maxValue,
			ObservableDoubleValue defaultValue) {

		// The pattern is "0." plus one zero per decimal: 2 gives "0.00", so 3.14159 formats as
		// "3.14".
		StringBuilder pattern = new StringBuilder("0."); //$NON-NLS-1$
		for (int i = 0; i < decimals; i++)
			pattern.append("0"); //$NON-NLS-1$
		// The number locale is read from the preferences once, here, so a later change of locale
		// does not reach an existing converter.
		this.format = (DecimalFormat) NumberFormat.getNumberInstance(LicenseManager2.getInstance()
				.getPreferences()
				.getNumberLocale().getLocale());
		this.format.applyPattern(pattern.toString());

		this.minValue = minValue;
		this.maxValue = maxValue;
		this.defaultValue = defaultValue;
	}

	/**
	 * DecimalFormat.parse reads a leading number and ignores the rest, so "4.5abc" gives 4.5 under
	 * a dot-decimal locale.
	 */
	public Double parseValue(String text) {
		try {
			double val = this.format.parse(text).doubleValue();
			return clamp(val);
		} catch (ParseException e) {
			// return default
			return this.defaultValue.get();
		}
	}

	/**
	 * Bounds are read on every call; with a range of 0 to 10, -3 gives 0 and 12 gives 10. NaN
	 * passes through because both comparisons are false.
	 */
	private double clamp(double val) {
		if (val < this.minValue.get())
			return this.minValue.get();
		if (val > this.maxValue.get())
			return this.maxValue.get();
		return val;
	}

	public String formatValue(Number value) {
		try {
			return this.format.format(clamp(value.doubleValue()));
		} catch (RuntimeException e) {
			// e.g. a null value
			return ""; //$NON-NLS-1$
		}

	}

	@Override
	public Number fromString(String text) {
		return this.parseValue(text);
	}

	@Override
	public String toString(Number object) {
		return this.formatValue(object);
	}

}
