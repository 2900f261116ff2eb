/*
 * Holds one chart group's preferences as five key-to-value maps, one per value type, and supplies
 * a builder that collects entries before turning them into those maps. Each put call on the
 * builder appends a key and its value to that type's pair of parallel lists. build() then turns
 * each pair of lists into a map and passes all five maps to the all-arguments constructor. The
 * builder creates a type's lists on the first put for that type and otherwise leaves them null,
 * which build() treats as an empty map. Lombok generates the outer class's getters, setters and
 * both constructors.
 */
package com.solrirel.api.preferences;

import com.solrirel.licensing4.SymbolShape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrirel.Settings;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Generic container for chart rendering preferences.
 * Stores typed preferences (strings, booleans, integers, doubles, dot types) for a chart group.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ChartPreferences implements Settings {

    /**
     * Group these preferences belong to; the builder passes it through unchanged, so it is null if
     * setChartGroup2 was never called.
     */
    private ChartType chartGroup;

    /**
     * When filled through build(), each of the five maps below is non-null and cannot be modified.
     * The generated setters and the no-argument constructor can instead leave them null or replace
     * them with mutable maps.
     */
    private Map<String, String> stringValues;
    private Map<String, Boolean> booleanValues;
    private Map<String, Integer> integerValues;
    private Map<String, Double> doubleValues;
    private Map<String, SymbolShape> dotTypeValues;

    /**
     * Starts a fresh builder with no group and every entry list null.
     */
    public static ChartPreferencesBuilder builder() {
        return new ChartPreferencesBuilder();
    }

    /**
     * Collects entries per value type in paired key and value lists. It can be reused after
     * build(), because each build copies the lists into new maps rather than sharing them.
     */
    public static class ChartPreferencesBuilder {

        private ChartType chartGroup;
        /**
         * For every type, the key list and the value list are created, grown and cleared together,
         * so index i of one always pairs with index i of the other.
         */
        private ArrayList<String> stringKeys;
        private ArrayList<String> stringValueList;
        private ArrayList<String> booleanKeys;
        private ArrayList<Boolean> booleanValueList;
        private ArrayList<String> integerKeys;
        private ArrayList<Integer> integerValueList;
        private ArrayList<String> doubleKeys;
        private ArrayList<Double> doubleValueList;
        private ArrayList<String> dotTypeKeys;
        private ArrayList<SymbolShape> dotTypeValueList;

        /**
         * Package-private, so code outside this package gets a builder through
         * ChartPreferences.builder().
         */
        ChartPreferencesBuilder() {
        }

        /**
         * Sets or replaces the group; if it is called more than once, only the last value is kept.
         */
        public ChartPreferences.ChartPreferencesBuilder setChartGroup2(ChartType chartGroup) {
            this.chartGroup = chartGroup;
            return this;
        }

        /**
         * Appends rather than replaces: putting "color" twice keeps both pairs in the lists, and
         * build() later lets the second value win. Null keys and null values are accepted here.
         */
        public ChartPreferences.ChartPreferencesBuilder putString(String key, String value) {
            if (this.stringKeys == null) {
                this.stringKeys = new ArrayList<>();
                this.stringValueList = new ArrayList<>();
            }
            this.stringKeys.add(key);
            this.stringValueList.add(value);
            return this;
        }

        /**
         * Rejects a null map before the lists are allocated, so the failed call leaves the builder
         * unchanged.
         */
        public ChartPreferences.ChartPreferencesBuilder putAllStrings(Map<? extends String, ? extends String> stringValues) {
            if (stringValues == null) {
                throw new NullPointerException("stringValues cannot be null");
            }
            if (this.stringKeys == null) {
                this.stringKeys = new ArrayList<>();
                this.stringValueList = new ArrayList<>();
            }
            // Entries are appended in the given map's iteration order, and that order decides the
            // key order of the built map.
            for (Map.Entry<? extends String, ? extends String> e : stringValues.entrySet()) {
                this.stringKeys.add(e.getKey());
                this.stringValueList.add(e.getValue());
            }
            return this;
        }

        /**
         * Empties the string lists but keeps them allocated, so build() returns an empty string
         * map, the same as if nothing had been put. The other types are untouched.
         */
        public ChartPreferences.ChartPreferencesBuilder clearStringValues() {
            if (this.stringKeys != null) {
                this.stringKeys.clear();
                this.stringValueList.clear();
            }
            return this;
        }

        /**
         * Follows the same append-only rule as putString, for boolean entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putBoolean(String key, Boolean value) {
            if (this.booleanKeys == null) {
                this.booleanKeys = new ArrayList<>();
                this.booleanValueList = new ArrayList<>();
            }
            this.booleanKeys.add(key);
            this.booleanValueList.add(value);
            return this;
        }

        /**
         * Follows the same null check and ordering rule as putAllStrings, for boolean entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putAllBooleans(Map<? extends String, ? extends Boolean> booleanValues) {
            if (booleanValues == null) {
                throw new NullPointerException("booleanValues cannot be null");
            }
            if (this.booleanKeys == null) {
                this.booleanKeys = new ArrayList<>();
                this.booleanValueList = new ArrayList<>();
            }
            for (Map.Entry<? extends String, ? extends Boolean> e : booleanValues.entrySet()) {
                this.booleanKeys.add(e.getKey());
                this.booleanValueList.add(e.getValue());
            }
            return this;
        }

        public ChartPreferences.ChartPreferencesBuilder clearBooleanValues() {
            if (this.booleanKeys != null) {
                this.booleanKeys.clear();
                this.booleanValueList.clear();
            }
            return this;
        }

        /**
         * Follows the same append-only rule as putString, for integer entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putInteger(String key, Integer value) {
            if (this.integerKeys == null) {
                this.integerKeys = new ArrayList<>();
                this.integerValueList = new ArrayList<>();
            }
            this.integerKeys.add(key);
            this.integerValueList.add(value);
            return this;
        }

        /**
         * Follows the same null check and ordering rule as putAllStrings, for integer entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putAllIntegers(Map<? extends String, ? extends Integer> integerValues) {
            if (integerValues == null) {
                throw new NullPointerException("integerValues cannot be null");
            }
            if (this.integerKeys == null) {
                this.integerKeys = new ArrayList<>();
                this.integerValueList = new ArrayList<>();
            }
            for (Map.Entry<? extends String, ? extends Integer> e : integerValues.entrySet()) {
                this.integerKeys.add(e.getKey());
                this.integerValueList.add(e.getValue());
            }
            return this;
        }

        public ChartPreferences.ChartPreferencesBuilder clearIntegerValues() {
            if (this.integerKeys != null) {
                this.integerKeys.clear();
                this.integerValueList.clear();
            }
            return this;
        }

        /**
         * Follows the same append-only rule as putString, for double entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putDouble(String key, Double value) {
            if (this.doubleKeys == null) {
                this.doubleKeys = new ArrayList<>();
                this.doubleValueList = new ArrayList<>();
            }
            this.doubleKeys.add(key);
            this.doubleValueList.add(value);
            return this;
        }

        /**
         * Follows the same null check and ordering rule as putAllStrings, for double entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putAllDoubles(Map<? extends String, ? extends Double> doubleValues) {
            if (doubleValues == null) {
                throw new NullPointerException("doubleValues cannot be null");
            }
            if (this.doubleKeys == null) {
                this.doubleKeys = new ArrayList<>();
                this.doubleValueList = new ArrayList<>();
            }
            for (Map.Entry<? extends String, ? extends Double> e : doubleValues.entrySet()) {
                this.doubleKeys.add(e.getKey());
                this.doubleValueList.add(e.getValue());
            }
            return this;
        }

        public ChartPreferences.ChartPreferencesBuilder clearDoubleValues() {
            if (this.doubleKeys != null) {
                this.doubleKeys.clear();
                this.doubleValueList.clear();
            }
            return this;
        }

        /**
         * Follows the same append-only rule as putString, for SymbolShape entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putDotType(String key, SymbolShape value) {
            if (this.dotTypeKeys == null) {
                this.dotTypeKeys = new ArrayList<>();
                this.dotTypeValueList = new ArrayList<>();
            }
            this.dotTypeKeys.add(key);
            this.dotTypeValueList.add(value);
            return this;
        }

        /**
         * Follows the same null check and ordering rule as putAllStrings, for SymbolShape entries.
         */
        public ChartPreferences.ChartPreferencesBuilder putAllDotTypes(Map<? extends String, ? extends SymbolShape> dotTypeValues) {
            if (dotTypeValues == null) {
                throw new NullPointerException("dotTypeValues cannot be null");
            }
            if (this.dotTypeKeys == null) {
                this.dotTypeKeys = new ArrayList<>();
                this.dotTypeValueList = new ArrayList<>();
            }
            for (Map.Entry<? extends String, ? extends SymbolShape> e : dotTypeValues.entrySet()) {
                this.dotTypeKeys.add(e.getKey());
                this.dotTypeValueList.add(e.getValue());
            }
            return this;
        }

        /**
         * Clears only the SymbolShape lists, in the same way as clearStringValues.
         */
        public ChartPreferences.ChartPreferencesBuilder clearDotTypeValues() {
            if (this.dotTypeKeys != null) {
                this.dotTypeKeys.clear();
                this.dotTypeValueList.clear();
            }
            return this;
        }

        /**
         * Builds each of the five maps independently from its own lists. Calling build() twice
         * with no changes in between gives equal results, and later puts do not alter maps that
         * were already built.
         */
        public ChartPreferences build() {
            Map<String, String> stringValues = buildStringMap();
            Map<String, Boolean> booleanValues = buildBooleanMap();
            Map<String, Integer> integerValues = buildIntegerMap();
            Map<String, Double> doubleValues = buildDoubleMap();
            Map<String, SymbolShape> dotTypeValues = buildDotTypeMap();
            // The argument order must match the outer class's field order, because the Lombok
            // all-arguments constructor takes fields in declaration order.
            return new ChartPreferences(this.chartGroup, stringValues, booleanValues, integerValues, doubleValues, dotTypeValues);
        }

        /**
         * Prints each key list beside its value list rather than as merged pairs, so entries must
         * be matched by index when reading the output. Types never put show as null.
         */
        @Override
        public String toString() {
            return "ChartPreferences.ChartPreferencesBuilder(" +
                    "chartGroup=" + this.chartGroup +
                    ", stringValues$key=" + this.stringKeys +
                    ", stringValues$value=" + this.stringValueList +
                    ", booleanValues$key=" + this.booleanKeys +
                    ", booleanValues$value=" + this.booleanValueList +
                    ", integerValues$key=" + this.integerKeys +
                    ", integerValues$value=" + this.integerValueList +
                    ", doubleValues$key=" + this.doubleKeys +
                    ", doubleValues$value=" + this.doubleValueList +
                    ", dotTypeValues$key=" + this.dotTypeKeys +
                    ", dotTypeValues$value=" + this.dotTypeValueList +
                    ")";
        }

        /**
         * Picks the map form by entry count. Every form returned cannot be modified, and none of
         * them shares storage with the builder's lists.
         */
        private Map<String, String> buildStringMap() {
            // A null list means no string entry was ever put. A cleared list gives the same
            // result, since both yield size 0.
            switch (this.stringKeys == null ? 0 : this.stringKeys.size()) {
                case 0:
                    return Collections.emptyMap();
                // Exactly one pair gives a singleton map, so no hash table is allocated.
                case 1:
                    return Collections.singletonMap(this.stringKeys.get(0), this.stringValueList.get(0));
                default:
                    // Presizes the table to about four thirds of the entry count, so all entries
                    // fit under the default 0.75 load factor. For 2 entries the capacity is 1 + 2
                    // + (-1 / 3) = 3, because integer division truncates toward zero; for 10
                    // entries it is 1 + 10 + 7 / 3 = 13. Sizes at or above 1073741824 use
                    // Integer.MAX_VALUE instead.
                    Map<String, String> newMap = new LinkedHashMap<>(this.stringKeys.size() < 1073741824
                            ? 1 + this.stringKeys.size() + (this.stringKeys.size() - 3) / 3
                            : Integer.MAX_VALUE);
                    // Walks both lists by shared index. A repeated key overwrites the earlier
                    // value but keeps the position where the key first appeared, so keys [a, b, a]
                    // with values [x, y, z] yield {a=z, b=y}.
                    for (int i = 0; i < this.stringKeys.size(); i++) {
                        newMap.put(this.stringKeys.get(i), this.stringValueList.get(i));
                    }
                    // Wraps the copy so that callers of the getter cannot add, remove or replace
                    // entries through the returned map.
                    return Collections.unmodifiableMap(newMap);
            }
        }

        /**
         * Makes the same three-way choice as buildStringMap for boolean entries, so duplicate keys
         * and presizing behave the same way.
         */
        private Map<String, Boolean> buildBooleanMap() {
            switch (this.booleanKeys == null ? 0 : this.booleanKeys.size()) {
                case 0:
                    return Collections.emptyMap();
                case 1:
                    return Collections.singletonMap(this.booleanKeys.get(0), this.booleanValueList.get(0));
                default:
                    Map<String, Boolean> newMap = new LinkedHashMap<>(this.booleanKeys.size() < 1073741824
                            ? 1 + this.booleanKeys.size() + (this.booleanKeys.size() - 3) / 3
                            : Integer.MAX_VALUE);
                    for (int i = 0; i < this.booleanKeys.size(); i++) {
                        newMap.put(this.booleanKeys.get(i), this.booleanValueList.get(i));
                    }
                    return Collections.unmodifiableMap(newMap);
            }
        }

        /**
         * Makes the same three-way choice as buildStringMap for integer entries.
         */
        private Map<String, Integer> buildIntegerMap() {
            switch (this.integerKeys == null ? 0 : this.integerKeys.size()) {
                case 0:
                    return Collections.emptyMap();
                case 1:
                    return Collections.singletonMap(this.integerKeys.get(0), this.integerValueList.get(0));
                default:
                    Map<String, Integer> newMap = new LinkedHashMap<>(this.integerKeys.size() < 1073741824
                            ? 1 + this.integerKeys.size() + (this.integerKeys.size() - 3) / 3
                            : Integer.MAX_VALUE);
                    for (int i = 0; i < this.integerKeys.size(); i++) {
                        newMap.put(this.integerKeys.get(i), this.integerValueList.get(i));
                    }
                    return Collections.unmodifiableMap(newMap);
            }
        }

        /**
         * Makes the same three-way choice as buildStringMap for double entries.
         */
        private Map<String, Double> buildDoubleMap() {
            switch (this.doubleKeys == null ? 0 : this.doubleKeys.size()) {
                case 0:
                    return Collections.emptyMap();
                case 1:
                    return Collections.singletonMap(this.doubleKeys.get(0), this.doubleValueList.get(0));
                default:
                    Map<String, Double> newMap = new LinkedHashMap<>(this.doubleKeys.size() < 1073741824
                            ? 1 + this.doubleKeys.size() + (this.doubleKeys.size() - 3) / 3
                            : Integer.MAX_VALUE);
                    for (int i = 0; i < this.doubleKeys.size(); i++) {
                        newMap.put(this.doubleKeys.get(i), this.doubleValueList.get(i));
                    }
                    return Collections.unmodifiableMap(newMap);
            }
        }

        /**
         * Makes the same three-way choice as buildStringMap for SymbolShape entries. The later
         * value wins for duplicate keys here too.
         */
        private Map<String, SymbolShape> buildDotTypeMap() {
            switch (this.dotTypeKeys == null ? 0 : this.dotTypeKeys.size()) {
                case 0:
                    return Collections.emptyMap();
                case 1:
                    return Collections.singletonMap(this.dotTypeKeys.get(0), this.dotTypeValueList.get(0));
                default:
                    Map<String, SymbolShape> newMap = new LinkedHashMap<>(this.dotTypeKeys.size() < 1073741824
                            ? 1 + this.dotTypeKeys.size() + (this.dotTypeKeys.size() - 3) / 3
                            : Integer.MAX_VALUE);
                    for (int i = 0; i < this.dotTypeKeys.size(); i++) {
                        newMap.put(this.dotTypeKeys.get(i), this.dotTypeValueList.get(i));
                    }
                    return Collections.unmodifiableMap(newMap);
            }
        }
    }
}
