/*
 * A mutable Lombok data bean whose per-indicator state lives in the indicators array; the query
 * methods all stream over that array, matching by name or checking each indicator's own readiness
 * and missing-value count. isComplete judges raw and covariance data differently, and migrateFrom
 * builds a fresh instance from the old form, keeping defaults wherever the old value is missing or
 * unknown.
 */
package com.solrirel.api.settings;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.solrirel.Settings;
import com.solrirel.api.legacy.settings.LegacyAppSettings;
import com.solrirel.api.matrix.CorrelationMatrix;

import lombok.Data;

/**
 * The settings of one data file in a project: how its text is read (separator, quotes, number
 * locale, missing-value marker), the statistics and scale of each indicator, the case count, the
 * data groups, and for covariance data the covariance matrix.
 */
@Data
public class AppSettings implements Settings {

	private Separator2 separator = Separator2.SEMICOLON;

	private QuoteStyle escapeSign = QuoteStyle.NONE;

	private NumberFormatLocale locale = NumberFormatLocale.EN;

	private String missingValue;

	private int numberOfCases;

	/** True when the file holds a covariance or correlation matrix rather than raw data. */
	private boolean covarianceData;

	/**
	 * Starts as an empty array rather than null, so every stream below has something to run over.
	 */
	private IndicatorDetails[] indicators = new IndicatorDetails[0];

	private CorrelationMatrix indicatorCovariances;

	private GroupModel groupModel = new GroupModel();

	/**
	 * The indicator of that name, or null.
	 */
	public IndicatorDetails getIndicator(String name) {
		// Indicators without a name never match, and with duplicate names the first in file order
		// wins.
		return Arrays.stream(indicators).filter(i -> i.getName() != null && i.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * The names of the indicators, in the order of the file.
	 */
	public String[] getIndicatorNames() {
		// Keeps the array's length and order, so a nameless indicator shows up as null at its
		// place.
		return Arrays.stream(indicators).map(IndicatorDetails::getName).toArray(String[]::new);
	}

	/**
	 * The indicators set up well enough to be used in a model.
	 */
	public List<IndicatorDetails> getValidIndicators() {
		return Arrays.stream(indicators).filter(IndicatorDetails::isOk).collect(Collectors.toList());
	}

	/**
	 * True when a value of some indicator is missing.
	 */
	public boolean containsMissingValues() {
		// A null missing-value count counts as none.
		return Arrays.stream(indicators)
				.anyMatch(i -> i.getNumberOfMissingValues() != null && i.getNumberOfMissingValues() > 0);
	}

	/**
	 * The scale of the indicator of that name, or null when there is no such indicator.
	 */
	public ScaleInformation getScaleInformation(String name) {
		IndicatorDetails indicator = getIndicator(name);
		return indicator != null ? indicator.getScaleInformation() : null;
	}

	/**
	 * True when the file has indicators and each of them is set up well enough to be used; for
	 * covariance data, when it has indicators and their matrix.
	 */
	public boolean isComplete() {
		if (covarianceData) {
			// Only the matrix and a non-empty indicator list are checked here; the per-indicator
			// test below is skipped.
			return indicators.length > 0 && indicatorCovariances != null;
		}
		// The length check matters because allMatch on an empty array is true: with no indicators
		// this returns false, and with three where one fails isOk it returns false too.
		return indicators.length > 0 && Arrays.stream(indicators).allMatch(IndicatorDetails::isOk);
	}

	/**
	 * Settings from the old XML form: the reading options and the data groups. The separator is
	 * kept when it is one of the known ones; indicators and cases are worked out where the settings are
	 * taken over (SettingsStore reads the data file with them).
	 */
	public static AppSettings migrateFrom(LegacyAppSettings legacy) {
		AppSettings settings = new AppSettings();
		for (Separator2 separator : Separator2.values()) {
			// Separator texts differ, so at most one constant matches; a legacy separator that
			// matches none, or null, leaves SEMICOLON.
			if (separator.getSeparator().equals(legacy.getSeparator())) {
				settings.setSeparator(separator);
			}
		}
		if (legacy.getQuoteStyle() != null) {
			settings.setEscapeSign(QuoteStyle.migrateFrom(legacy.getQuoteStyle()));
		}
		if (legacy.getNumberFormatStyle() != null) {
			settings.setLocale(NumberFormatLocale.migrateFrom(legacy.getNumberFormatStyle()));
		}
		settings.setMissingValue(legacy.getMissingValue());
		GroupModel groups = GroupModel.migrateFrom(legacy.getGroupModel());
		if (groups != null) {
			settings.setGroupModel(groups);
		}
		return settings;
	}
}
