/*
 * Copies each known legacy key from a Properties table into a LicensePreferences object,
 * converting the stored text to the type that each setter expects. migrate calls readValue once
 * per key, and readValue handles lookup, conversion and failure. Both objects are held by
 * reference, so the properties must be filled before migrate runs.
 */
package com.solrirel.diagram.core;

import com.solrirel.api.legacy.preferences.PreferenceKey;
import com.solrirel.api.model.IndicatorFilter;
import com.solrirel.api.preferences.LicensePreferences;
import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.license4.Language;
import com.solrirel.logging.ErrorReporter;
import java.util.Properties;
import java.util.function.Function;

/**
 * Migrates settings from legacy preference properties into the current preferences.
 * Values that are missing or cannot be converted are migrated as <code>null</code>.
 */
public class LegacyPreferencesMigrator {

    private LicensePreferences settings;
    private Properties legacyProperties;

    public LegacyPreferencesMigrator(LicensePreferences configuration, Properties legacyProperties) {
        this.settings = configuration;
        this.legacyProperties = legacyProperties;
    }

    /**
     * Looks the key up by its enum name and converts the value's toString(), so non-String entries
     * are read too. Any Throwable from the converter is reported and becomes null: for example,
     * NUMBER_FRACTION_DIGITS="abc" makes Integer.valueOf throw, and the setter receives null.
     */
    private <E> E readValue(PreferenceKey key, Function<String, E> converter) {
        Object value = legacyProperties.get(key.name());
        if (value != null) {
            try {
                return converter.apply(value.toString());
            } catch (Throwable x) {
                ErrorReporter.report(x);
                return null;
            }
        }

        return null;
    }

    /**
     * Every setter is called even when its key is absent, so a missing key writes null over the
     * current preference. A bad value for one key does not stop the keys after it.
     */
    public void migrate() {
        settings.setNumberLocale(readValue(PreferenceKey.NUMBER_LOCALE, NumberFormatLocale::valueOf));
        settings.setFractionDigits(readValue(PreferenceKey.NUMBER_FRACTION_DIGITS, Integer::valueOf));
        settings.setChartWidth(readValue(PreferenceKey.CHART_WIDTH, Integer::valueOf));
        settings.setChartHeight(readValue(PreferenceKey.CHART_HEIGHT, Integer::valueOf));
        // Boolean.valueOf never throws: only "true", in any case, gives true, and any other text
        // gives false rather than null.
        settings.setOpenExportResults(readValue(PreferenceKey.OPEN_EXPORT_RESULTS, Boolean::valueOf));
        settings.setSortIndicatorsAlphabetically(readValue(PreferenceKey.SORT_INDICATORS_ALPHABETIC, Boolean::valueOf));
        settings.setVersionWarningOnSave(readValue(PreferenceKey.VERSION_WARNING_ON_SAVE, Boolean::valueOf));
        settings.setWorkspaceLocations(readValue(PreferenceKey.WORKSPACE_LOCATIONS, String::trim));
        settings.setLanguage(readValue(PreferenceKey.LANGUAGE, Language::fromCode));
        settings.setExcludeLargeMatrices(readValue(PreferenceKey.EXCLUDE_LARGE_MATRICES, Boolean::valueOf));
        // These two keys test for "yes" instead: "Yes" gives true, while "true" gives false.
        settings.setExcelExportRenderGraphs(readValue(PreferenceKey.EXCEL_EXPORT_RENDER_GRAPHS, value -> "yes".equalsIgnoreCase(value)));
        settings.setExcelExportRenderPlainLayout(readValue(PreferenceKey.EXCEL_EXPORT_RENDER_PLAIN_LAYOUT, value -> "yes".equalsIgnoreCase(value)));
        settings.setWorkspace(readValue(PreferenceKey.WORKSPACE, String::trim));
        settings.setFilterIndicators(readValue(PreferenceKey.FILTER_INDICATORS, IndicatorFilter::valueOf));
        settings.setProxyServerEnabled(readValue(PreferenceKey.PROXY_SERVER_ENABLED, Boolean::valueOf));
        settings.setProxyServerName(readValue(PreferenceKey.PROXY_SERVER_HOSTNAME, String::trim));
        settings.setProxyServerPort(readValue(PreferenceKey.PROXY_SERVER_PORT, String::trim));
        settings.setProxyServerUsername(readValue(PreferenceKey.PROXY_SERVER_USERNAME, String::trim));
        settings.setProxyServerPassword(readValue(PreferenceKey.PROXY_SERVER_PASSWORD, String::trim));
        settings.setLastLicensingActionWasSuccessful(readValue(PreferenceKey.LAST_LICENSING_ACTION_WAS_PROFESSIONAL, Boolean::valueOf));
        // The value is parsed as a double and truncated toward zero, so "12.9" gives 12 and
        // "1.5E3" gives 1500.
        settings.setLastUpdateCheck(readValue(PreferenceKey.LAST_UPDATE_CHECK, s -> (long) Double.valueOf(s).doubleValue()));
    }

}
