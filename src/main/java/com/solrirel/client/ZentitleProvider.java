/*
 * Holds one data column: its raw cells, plus a user-editable label, selection, scale type and
 * value bounds kept as JavaFX properties, plus statistics derived from the cells. addValue appends
 * cells and turns any cell equal to the column's missing-value marker into a null cell.
 * computeStatistics then fills in the allowed scale types, the data range, the missing-cell count,
 * the top categories and the sample values. The setters for type and bounds check against those
 * statistics. Called earlier, they see an empty allowed-type list and a data range of zero. Two
 * static helpers apply a separate type rule based only on distinct and missing counts.
 */
package com.solrirel.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import com.solrirel.api.settings.ScaleType;

public final class ZentitleProvider {

    private final String name;
    private final StringProperty label = new SimpleStringProperty("");
    private final ObservableList<ScaleType> allowedTypes = FXCollections.observableArrayList();

    /**
     * Holds up to three of the most frequent category texts joined by commas, or null when the
     * column is not categorical.
     */
    private final StringProperty topValues = new SimpleStringProperty(null);
    private final BooleanProperty selected = new SimpleBooleanProperty(true);
    /**
     * The bounds start at opposite extremes so that the first computeStatistics sets them to
     * exactly the data range, because min(dataMin, Double.MAX_VALUE) is dataMin.
     */
    private final DoubleProperty minValue = new SimpleDoubleProperty(Double.MAX_VALUE);
    private final DoubleProperty maxValue = new SimpleDoubleProperty(-Double.MAX_VALUE);
    private final DoubleProperty dataMin = new SimpleDoubleProperty();
    private final DoubleProperty dataMax = new SimpleDoubleProperty();
    private final ObjectProperty<ScaleType> type = new SimpleObjectProperty<>();
    /**
     * This count is recomputed on each computeStatistics from every cell that CellValue reports as
     * missing. missingCount below only counts marker matches in addValue, and reset does not clear
     * it.
     */
    private final IntegerProperty missingCellCount = new SimpleIntegerProperty(0);
    private final AtomicInteger missingCount = new AtomicInteger(0);

    private List<CellValue> values = new ArrayList();

    private CellValue missingValue;
    private List<Double> sampleValues;
    private List<String> topCategories;

    public void addValue(Object value) {
        var cell = CellValue.of(value);
        // The comparison uses CellValue.equals on the wrapped marker. A matching cell is stored as
        // a null cell rather than dropped, which keeps row positions aligned.
        if (cell.equals(missingValue)) {
            missingCount.incrementAndGet();
            values.add(CellValue.of(null));
        } else {
            values.add(cell);
        }
    }

    public ZentitleProvider(String name, String missingValue) {
        this.label.set(name);
        this.name = name;
        this.missingValue = CellValue.of(missingValue);
    }

    public StringProperty labelProperty() {
        return label;
    }

    public void reset() {
        values.clear();
        // Bounds go to 0, not to the initial extremes, so the next computeStatistics keeps 0 in
        // range: data 5..9 then gives minValue 0 and maxValue 9. Label, selection and missingCount
        // are kept.
        minValue.set(0);
        maxValue.set(0);
        type.set(null);
    }

    public String getLabel() {
        return label.get();
    }

    public ObservableList<ScaleType> getAllowedTypes() {
        return allowedTypes;
    }

    public Double getDataMax() {
        return dataMax.get();
    }

    public Double getMaxValue() {
        return maxValue.get();
    }

    public void setMaxValue(Double d) {
        // Only widening is accepted: with dataMax 9, a value of 8 is ignored and a value of 12 is
        // kept.
        if (d != null && dataMax != null && d >= dataMax.get()) {
            maxValue.set(d);
        }
    }

    public Double getDataMin() {
        return dataMin.get();
    }

    public void setMinValue(Double d) {
        // This mirrors setMaxValue: a value above the data minimum is ignored.
        if (d != null && dataMin != null && d <= dataMin.get()) {
            minValue.set(d);
        }
    }

    public Double getMinValue() {
        return minValue.get();
    }

    public String getName() {
        return name;
    }

    public ScaleType getType() {
        return type.get();
    }

    public List<CellValue> getValues() {
        return values;
    }

    public Integer getMissingCellCount() {
        return missingCellCount.get();
    }

    public int getMissingCount() {
        return missingCount.get();
    }

    public void computeStatistics() {
        // A single category cell makes the column categorical, whatever numbers it also holds.
        boolean isCategorical = values.stream().parallel().anyMatch(CellValue::isCategory);
        long distinct = values.stream().parallel().filter(CellValue::isNumeric).distinct().count();
        // Counts distinct numeric cells, so a column holding only 0 and 1, or only one number,
        // counts as binary.
        boolean isBoolean = distinct <= 2;
        // Columns with neither numbers nor categories and categorical columns are both limited to
        // NONE.
        if (!isCategorical && distinct == 0) {
            updateAllowedTypes(ScaleType.NONE, ScaleType.NONE);
        } else if (isCategorical) {
            updateAllowedTypes(ScaleType.NONE, ScaleType.NONE);
        } else if (isBoolean) {
            updateAllowedTypes(ScaleType.BINARY, ScaleType.BINARY, ScaleType.METRIC, ScaleType.ORDINAL, ScaleType.CATEGORICAL);
        } else {
            updateAllowedTypes(ScaleType.METRIC, ScaleType.METRIC, ScaleType.ORDINAL, ScaleType.CATEGORICAL);
        }

        double min = values.stream().parallel().filter(CellValue::isNumeric).mapToDouble(CellValue::getNumber).min().orElse(0);
        double max = values.stream().parallel().filter(CellValue::isNumeric).mapToDouble(CellValue::getNumber).max().orElse(0);
        dataMin.set(min);
        dataMax.set(max);
        // Bounds only widen across runs: earlier bounds 0..100 with data 5..9 stay 0..100.
        minValue.set(Math.min(min, minValue.getValue() != null ? minValue.get() : 0));
        maxValue.set(Math.max(max, maxValue.getValue() != null ? maxValue.get() : 0));
        long missingCells = values.stream().parallel().filter(CellValue::isMissing).count();
        missingCellCount.set((int) missingCells);

        // Category texts are counted concurrently and sorted by descending count; the grouping map
        // is unordered, so ties have no defined order.
        topCategories = values.stream().parallel().filter(CellValue::isCategory).map(CellValue::getText).collect(Collectors.groupingByConcurrent(Function.identity(), Collectors.counting()))
                .entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).map(Map.Entry::getKey).collect(Collectors.toList());
        if (isCategorical) {
            String join = topCategories.stream().limit(3).collect(Collectors.joining(","));
            topValues.set(join);
        } else {
            topValues.set(null);
        }

        // On an ordered stream, distinct and limit keep encounter order even in parallel, so these
        // are the first distinct numbers in cell order.
        sampleValues = values.stream().parallel().filter(CellValue::isNumeric).distinct().map(CellValue::getNumber).limit(KeyInfo.MAX_DISTINCT_VALUES + 2).collect(Collectors.toList());
    }

    public List<Double> getSampleValues() {
        return sampleValues;
    }

    public List<String> getTopCategories() {
        return topCategories;
    }

    /**
     * The preferred type is applied only when the current type is missing from the new list, so an
     * earlier valid choice survives a recompute. For example, METRIC stays on a column that turns
     * binary, because METRIC is allowed there too.
     */
    private void updateAllowedTypes(ScaleType preferredType, ScaleType... allowed) {
        allowedTypes.clear();
        allowedTypes.addAll(allowed);
        if (!allowedTypes.contains(type.get())) {
            type.set(preferredType);
        }
    }

    public void setType(ScaleType type) {
        // Null and unlisted types are ignored without notice, so before computeStatistics every
        // call has no effect.
        if (type != null && allowedTypes.contains(type)) {
            this.type.set(type);
        }
    }

    /**
     * Unlike computeStatistics, any missing value restricts the result to NONE here. For example,
     * 3 distinct values with none missing give METRIC, ORDINAL and CATEGORICAL.
     */
    public static List<ScaleType> allowedTypesFor(int distinctCount, int missingCount) {
        if (missingCount > 0) {
            return List.of(ScaleType.NONE);
        }
        if (distinctCount > 2) {
            return List.of(ScaleType.METRIC, ScaleType.ORDINAL, ScaleType.CATEGORICAL);
        }
        return List.of(ScaleType.BINARY, ScaleType.METRIC, ScaleType.ORDINAL, ScaleType.CATEGORICAL);
    }

    /**
     * Always equals the first element of allowedTypesFor for the same arguments; for example, (2,
     * 0) gives BINARY.
     */
    public static ScaleType defaultTypeFor(int distinctCount, int missingCount) {
        if (missingCount > 0) {
            return ScaleType.NONE;
        }
        if (distinctCount > 2) {
            return ScaleType.METRIC;
        }
        return ScaleType.BINARY;
    }

    public boolean isSelected() {
        return selected.get();
    }

    public StringProperty topValuesProperty() {
        return topValues;
    }

    public DoubleProperty maxValueProperty() {
        return maxValue;
    }

    public DoubleProperty minValueProperty() {
        return minValue;
    }

    public DoubleProperty dataMinProperty() {
        return dataMin;
    }

    public DoubleProperty dataMaxProperty() {
        return dataMax;
    }

    public IntegerProperty missingCellCountProperty() {
        return missingCellCount;
    }

    public ObjectProperty<ScaleType> typeProperty() {
        return type;
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void setLabel(String label) {
        this.label.set(label);
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

}
