/*
 * Links preference keys to chart properties through functions that, given a ChartBuilder, return
 * the property to read or write. A builder collects the key-to-function pairs in four maps, one
 * per value type: string, boolean, number and symbol shape. build copies these maps into
 * unmodifiable, insertion-ordered maps, so a mapper never changes afterwards. applyTo pushes the
 * values of a ChartPreferences into a chart. buildPreferences reads every mapped property of a
 * chart back into a new ChartPreferences tagged with the chart's group.
 */
package com.solrirel.licensing4;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.Property;

import com.solrirel.api.preferences.ChartPreferences;
import com.solrirel.api.preferences.ChartType;

/**
 * Maps the preference keys of a kind of chart (see {@link ChartType}) to the properties of a
 * chart they stand for: it writes saved preferences into a chart and reads a chart's settings
 * back as preferences (to save them as the new default).
 */
public final class ChartPreferenceMapper {

	/**
	 * Each function picks a property of the chart it is given, so one mapper can serve any number
	 * of charts.
	 */
	private final Map<String, Function<ChartBuilder, ? extends Property<String>>> strings;
	private final Map<String, Function<ChartBuilder, ? extends Property<Boolean>>> booleans;
	private final Map<String, Function<ChartBuilder, ? extends Property<Number>>> integers;
	private final Map<String, Function<ChartBuilder, ? extends Property<SymbolShape>>> dotTypes;

	/**
	 * The maps are copied, so keys added to the builder after build do not reach this mapper.
	 */
	private ChartPreferenceMapper(ChartPreferenceMapperBuilder builder) {
		this.strings = Collections.unmodifiableMap(new LinkedHashMap<>(builder.strings));
		this.booleans = Collections.unmodifiableMap(new LinkedHashMap<>(builder.booleans));
		this.integers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.integers));
		this.dotTypes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.dotTypes));
	}

	public static ChartPreferenceMapperBuilder builder() {
		return new ChartPreferenceMapperBuilder();
	}

	/**
	 * Sets the chart's properties to the values the preferences hold for this mapper's keys;
	 * keys the preferences lack, and keys this mapper does not know, change nothing.
	 */
	public void applyTo(ChartBuilder chart, ChartPreferences preferences) {
		apply(chart, strings, preferences.getStringValues());
		apply(chart, booleans, preferences.getBooleanValues());
		apply(chart, dotTypes, preferences.getDotTypeValues());
		// Handled here rather than through apply, which needs the value map and the property map
		// to share one type T; here each value goes into a Property<Number>.
		if (preferences.getIntegerValues() != null) {
			preferences.getIntegerValues().forEach((key, value) -> {
				Function<ChartBuilder, ? extends Property<Number>> supplier = integers.get(key);
				if (supplier != null && value != null) {
					supplier.apply(chart).setValue(value);
				}
			});
		}
	}

	/** The current settings of the chart under this mapper's keys, as preferences of its kind. */
	public ChartPreferences buildPreferences(ChartBuilder chart) {
		ChartPreferences.ChartPreferencesBuilder builder = ChartPreferences.builder().setChartGroup2(chart.getChartGroup());
		// Every mapped key is written, in the order the keys were added to the builder.
		strings.forEach((key, supplier) -> builder.putString(key, supplier.apply(chart).getValue()));
		booleans.forEach((key, supplier) -> builder.putBoolean(key, supplier.apply(chart).getValue()));
		// Number values are narrowed with intValue, so a property holding 2.7 is saved as 2.
		integers.forEach((key, supplier) -> builder.putInteger(key, supplier.apply(chart).getValue().intValue()));
		dotTypes.forEach((key, supplier) -> builder.putDotType(key, supplier.apply(chart).getValue()));
		return builder.build();
	}

	private static <T> void apply(ChartBuilder chart, Map<String, Function<ChartBuilder, ? extends Property<T>>> suppliers,
			Map<String, T> values) {
		// A null value map changes nothing.
		if (values == null) {
			return;
		}
		values.forEach((key, value) -> {
			Function<ChartBuilder, ? extends Property<T>> supplier = suppliers.get(key);
			// A null value is skipped rather than written, so the property keeps its current
			// value.
			if (supplier != null && value != null) {
				supplier.apply(chart).setValue(value);
			}
		});
	}

	/**
	 * Collects the key mappings. Adding a key a second time replaces its earlier function but
	 * keeps its first position, as LinkedHashMap does.
	 */
	public static final class ChartPreferenceMapperBuilder {
		private final Map<String, Function<ChartBuilder, ? extends Property<String>>> strings = new LinkedHashMap<>();
		private final Map<String, Function<ChartBuilder, ? extends Property<Boolean>>> booleans = new LinkedHashMap<>();
		private final Map<String, Function<ChartBuilder, ? extends Property<Number>>> integers = new LinkedHashMap<>();
		private final Map<String, Function<ChartBuilder, ? extends Property<SymbolShape>>> dotTypes = new LinkedHashMap<>();

		private ChartPreferenceMapperBuilder() {
		}

		public ChartPreferenceMapperBuilder addStringSupplier(String key, Function<ChartBuilder, ? extends Property<String>> supplier) {
			strings.put(key, supplier);
			return this;
		}

		public ChartPreferenceMapperBuilder addBooleanSupplier(String key, Function<ChartBuilder, ? extends Property<Boolean>> supplier) {
			booleans.put(key, supplier);
			return this;
		}

		public ChartPreferenceMapperBuilder addIntegerSupplier(String key, Function<ChartBuilder, ? extends Property<Number>> supplier) {
			integers.put(key, supplier);
			return this;
		}

		public ChartPreferenceMapperBuilder addDotTypeSupplier(String key, Function<ChartBuilder, ? extends Property<SymbolShape>> supplier) {
			dotTypes.put(key, supplier);
			return this;
		}

		public ChartPreferenceMapper build() {
			return new ChartPreferenceMapper(this);
		}
	}
}
