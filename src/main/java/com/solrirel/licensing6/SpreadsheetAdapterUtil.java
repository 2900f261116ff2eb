/*
 * Turns a cross-tab, lists of per-column values, indicator statistics and group definitions into
 * TableModel instances for a spreadsheet view, each made of ChartGroup rows holding arrays of
 * ZentitleProvider cells. Every builder follows the same path: it works out the header list, fills
 * one cell array per row in header order, wraps it with the row index and an optional bold label,
 * and passes headers and rows to TableModel. The descriptive table first computes a DisplayConfig,
 * so optional statistic columns appear only when at least one indicator has a value for them. All
 * methods are static and share no state.
 */
package com.solrirel.licensing6;

import com.solrirel.api.settings.FactorTerm;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.client.CellValue;
import com.solrirel.licensing2.CellTag;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.FilterCriterion;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.CellStatistic;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Builds spreadsheet table models from the various data sources.
 */
public class SpreadsheetAdapterUtil {

	/**
	 * Private so the class cannot be instantiated; every member is used statically.
	 */
	private SpreadsheetAdapterUtil() {
	}

	/**
	 * Converts a {@link Triple} cross-tab into a {@link TableModel}.
	 */
	@SuppressWarnings("unchecked")
	public static TableModel fromCrosstab(Triple<?, ?, ?> crosstab) {
		ObservableList<ChartGroup> rows = FXCollections.observableArrayList();
		// Each cross-tab row becomes one ChartGroup, with one cell per cross-tab column.
		for (int r = 0; r < crosstab.rows(); r++) {
			ZentitleProvider[] values = new ZentitleProvider[crosstab.columns()];
			// A bold label is created only when the cross-tab has row headers; otherwise the row
			// has no label.
			ZentitleProvider rowLabel = crosstab.hasRowHeaders()
					? new ZentitleProvider(crosstab.getRowHeader(r).toString(),
							new CellTag[] { CellTag.BOLD }, null)
					: null;
			for (int c = 0; c < crosstab.columns(); c++) {
				Object rawValue = crosstab.getValue(r, c);
				// The cell statistic supplies both the display text and the optional tags; when it
				// has no tags, the cell gets null tags.
				CellStatistic statistic = crosstab.getCell(r, c);
				String display = formatCellValue(rawValue, statistic);
				values[c] = new ZentitleProvider(display,
						statistic.getTags().orElse(null), null);
			}
			rows.add(new ChartGroup(r, rowLabel, values));
		}
		// Null column headers become empty strings, so the header list always has one entry per
		// cross-tab column.
		return new TableModel(crosstab.hasRowHeaders(), crosstab.getLeftCornerDescription(),
				crosstab.getColumnHeaders().stream()
						.map(c -> c != null ? c.toString() : "")
						.collect(Collectors.toList()),
				rows, false);
	}

	private static String formatCellValue(Object rawValue, CellStatistic statistic) {
		// Checks run in a fixed priority: an empty statistic always shows blank, then any
		// preformatted text wins over the raw value.
		if (statistic.isEmpty())
			return "";
		if (statistic.getFormattedText().isPresent())
			return statistic.getFormattedText().get();
		if (rawValue instanceof Number n) {
			// NaN shows as "n/a" instead of being formatted. For example, 0.0/0.0 gives "n/a",
			// while 2.5 goes through NumberFormats.
			if (Double.isNaN(n.doubleValue()))
				return "n/a";
			return NumberFormats.format(n.doubleValue());
		}
		return rawValue.toString();
	}

	/**
	 * Builds a {@link TableModel} with one column per {@link IndicatorItem},
	 * showing at most {@code rowStart} of its values.
	 */
	public static TableModel fromTermRows(
			ObservableList<com.solrirel.client.ZentitleProvider> items, int rowStart) {
		ObservableList<ChartGroup> rows = FXCollections.observableArrayList();
		if (!items.isEmpty()) {
			// The row count is the first item's value count, capped at rowStart. Every other item
			// must have at least that many values. For example, with rowStart 100 and 40 values,
			// 40 rows are built.
			for (int row = 0; row < Math.min(rowStart, items.get(0).getValues().size()); row++) {
				ZentitleProvider[] cells = new ZentitleProvider[items.size()];
				for (int col = 0; col < items.size(); col++) {
					CellValue cv = items.get(col).getValues().get(row);
					String text = "";
					// A value that is not numeric, a category or missing keeps the empty string.
					if (cv.isNumeric()) {
						text = NumberFormats.format(cv.getNumber());
					} else if (cv.isCategory()) {
						text = cv.getText();
					} else if (cv.isMissing()) {
						text = Translation.common_missing.toString();
					}
					cells[col] = new ZentitleProvider(text, null, null);
				}
				rows.add(new ChartGroup(row, null, cells));
			}
		}
		// There are no row labels. Headers are the items' labels in list order, one per column.
		return new TableModel(false, null,
				items.stream().map(com.solrirel.client.ZentitleProvider::getLabel).collect(Collectors.toList()),
				rows, false);
	}

	/**
	 * Builds the descriptive-statistics spreadsheet. Optional columns are
	 * only included when some indicator has a value for them.
	 */
	public static TableModel buildDescriptiveTable(List<IndicatorDetails> list) {
		DisplayConfig config = computeDisplayConfig(list);

		// Headers come from the same DisplayConfig as the cells, so both lists have the same
		// length and order.
		List<String> headers = config.buildHeaders().stream()
				.map(LocalizedMessage::translation)
				.collect(Collectors.toList());

		ObservableList<ChartGroup> rows = FXCollections.observableArrayList();
		for (int rowIdx = 0; rowIdx < list.size(); rowIdx++) {
			IndicatorDetails item = list.get(rowIdx);
			ScaleInformation si = item.getScaleInformation();
			ScaleType type = si != null ? si.getType() : null;

			ZentitleProvider label = new ZentitleProvider(item.getName(),
					new CellTag[] { CellTag.BOLD }, null);
			// Acts as a running column cursor: getAndIncrement returns the current slot and moves
			// on to the next one.
			AtomicInteger col = new AtomicInteger();
			// Sized to the header count. For example, when only mean and median are enabled, there
			// are 3 fixed plus 2 optional headers, so slots 0 to 4.
			ZentitleProvider[] cells = new ZentitleProvider[headers.size()];

			// Row numbers are 1-based for display, so the first indicator shows "1".
			cells[col.getAndIncrement()] = new ZentitleProvider("" + (rowIdx + 1), null, null);
			cells[col.getAndIncrement()] = new ZentitleProvider(
					type != null ? type.getLetterToDisplayInModel() : "", null, null);
			cells[col.getAndIncrement()] = new ZentitleProvider(
					"" + (item.getNumberOfMissingValues() != null ? item.getNumberOfMissingValues().intValue() : 0), null, null);

			// These optional blocks must stay in the same order as DisplayConfig.buildHeaders, or
			// values land under the wrong headers. A column is shown when any indicator has a
			// value, so indicators without one show 0 here.
			if (config.isDisplayMean()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getMean() != null ? item.getMean() : 0), null, null);
			}
			if (config.isDisplayMedian()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getMedian() != null ? item.getMedian() : 0), null, null);
			}
			// A missing scale, or a missing bound, shows -1, unlike the statistics, which fall
			// back to 0.
			if (config.isDisplayScaleMin()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(si != null && si.getMinValue() != null ? si.getMinValue() : -1), null, null);
			}
			if (config.isDisplayScaleMax()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(si != null && si.getMaxValue() != null ? si.getMaxValue() : -1), null, null);
			}
			if (config.isDisplayObservedMin()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getLowestValue() != null ? item.getLowestValue() : 0), null, null);
			}
			if (config.isDisplayObservedMax()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getHighestValue() != null ? item.getHighestValue() : 0), null, null);
			}
			if (config.isDisplayStandardDeviation()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getStandardDeviation() != null ? item.getStandardDeviation() : 0), null, null);
			}
			if (config.isDisplayKurtosis()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getKurtosis() != null ? item.getKurtosis() : 0), null, null);
			}
			if (config.isDisplaySkewness()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getSkewNess() != null ? item.getSkewNess() : 0), null, null);
			}
			if (config.isDisplayCramerVanMises()) {
				cells[col.getAndIncrement()] = new ZentitleProvider(
						NumberFormats.format(item.getCramerVanMises() != null ? item.getCramerVanMises() : 0),
						null, null);
			}

			rows.add(new ChartGroup(rowIdx, label, cells));
		}
		// Row labels are enabled, and the translated "name" text is the corner caption.
		return new TableModel(true, Translation.common_name.translation(), headers, rows, false);
	}

	/**
	 * Builds a fixed four-column table: scale min, scale max, observed min, observed max. It does
	 * not check whether any indicator has these values.
	 */
	public static TableModel buildScaleTable(List<IndicatorDetails> list) {
		ObservableList<ChartGroup> rows = FXCollections.observableArrayList();
		for (int i = 0; i < list.size(); i++) {
			IndicatorDetails item = list.get(i);
			// Wrapping in Optional lets a missing scale, or a null bound returned by map, both
			// fall back to -1.
			Optional<ScaleInformation> scaleInformation = Optional.ofNullable(item.getScaleInformation());
			ZentitleProvider label = new ZentitleProvider(item.getName(), new CellTag[] { CellTag.BOLD }, null);
			ZentitleProvider[] cells = new ZentitleProvider[4];
			cells[0] = new ZentitleProvider(NumberFormats.format(
					scaleInformation.map(ScaleInformation::getMinValue).orElse(-1d)), null, null);
			cells[1] = new ZentitleProvider(NumberFormats.format(
					scaleInformation.map(ScaleInformation::getMaxValue).orElse(-1d)), null, null);
			cells[2] = new ZentitleProvider(NumberFormats.format(item.getLowestValue()), null, null);
			cells[3] = new ZentitleProvider(NumberFormats.format(item.getHighestValue()), null, null);
			rows.add(new ChartGroup(i, label, cells));
		}
		// Header order must match cells 0 to 3 above.
		List<String> headers = List.of(Translation.DataFileEditor_scale_min.translation(),
				Translation.DataFileEditor_scale_max.translation(),
				Translation.DataFileEditor_observed_min.translation(),
				Translation.DataFileEditor_observed_max.translation());
		return new TableModel(true, Translation.common_name.translation(), headers, rows, false);
	}

	/**
	 * Renders group definitions with delete/edit/export action cells in
	 * the last three columns.
	 */
	public static TableModel fromFactorSummaries(List<GroupDefinition> groups,
			Consumer<UUID> editHandler,
			Consumer<UUID> deleteHandler,
			Consumer<UUID> exportHandler) {
		// Collects every term name across all groups, without duplicates and in first-seen order.
		// Each name becomes one column.
		List<String> termNames = groups.stream()
				.flatMap(g -> g.getTerms().stream())
				.map(FactorTerm::getName)
				.distinct()
				.collect(Collectors.toList());

		List<String> headers = new ArrayList<>();
		headers.add(Translation.common_cases.translation());
		headers.addAll(termNames);
		// Three unlabelled headers reserve the delete, edit and export action columns.
		headers.add("");
		headers.add("");
		headers.add("");

		ObservableList<ChartGroup> rows = FXCollections.observableArrayList();
		for (int i = 0; i < groups.size(); i++) {
			GroupDefinition group = groups.get(i);
			ZentitleProvider label = new ZentitleProvider(group.getName(), new CellTag[] { CellTag.BOLD }, null);
			AtomicInteger col = new AtomicInteger();
			// Sized to 1 case-count column, plus one column per term name, plus 3 action columns.
			ZentitleProvider[] cells = new ZentitleProvider[headers.size()];

			cells[col.getAndIncrement()] = new ZentitleProvider("" + group.getHits(), null, null);
			for (String termName : termNames) {
				// Joins the display text of all the group's terms with this name whose translated
				// criterion passes isOk. The separator is the group's logic text followed by one
				// space. If no term matches, the cell is empty.
				String value = group.getTerms().stream()
						.filter(t -> termName.equals(t.getName()))
						.map(FactorTerm::translate)
						.filter(FilterCriterion::isOk)
						.map(FilterCriterion::toDisplayString)
						.collect(Collectors.joining(group.getLogic().toString() + " "));
				cells[col.getAndIncrement()] = new ZentitleProvider(value, null, null);
			}
			// Each action cell's third argument is a callback bound to this group's id. The
			// handler receives the id only when that callback runs, not while the table is being
			// built.
			cells[col.getAndIncrement()] = new ZentitleProvider(Translation.common_delete.translation(),
					null, () -> deleteHandler.accept(group.getId()));
			cells[col.getAndIncrement()] = new ZentitleProvider(Translation.common_edit.translation(),
					null, () -> editHandler.accept(group.getId()));
			cells[col.getAndIncrement()] = new ZentitleProvider(Translation.common_export.translation(),
					null, () -> exportHandler.accept(group.getId()));

			rows.add(new ChartGroup(i, label, cells));
		}
		// Unlike the other builders, this one passes true as the last TableModel argument.
		return new TableModel(true, Translation.common_name.translation(), headers, rows, true);
	}

	/**
	 * Computes which columns of the descriptive statistics table are
	 * actually displayed, based on whether any item has a value that is
	 * neither null nor NaN.
	 */
	private static DisplayConfig computeDisplayConfig(List<IndicatorDetails> list) {
		// anyHas applies an extractor to every indicator and is true if at least one value is
		// neither null nor NaN. On an empty list, every flag is false and only the three fixed
		// columns remain.
		Function<Function<IndicatorDetails, Double>, Boolean> anyHas =
				extractor -> list.stream().map(extractor::apply)
						.anyMatch(value -> value != null && !Double.isNaN(value));

		DisplayConfig config = new DisplayConfig();
		config.setDisplayMean(anyHas.apply(IndicatorDetails::getMean));
		config.setDisplayMedian(anyHas.apply(IndicatorDetails::getMedian));
		// Scale bounds go through a null check on ScaleInformation, so indicators without a scale
		// count as having no value.
		config.setDisplayScaleMin(anyHas.apply(is -> is.getScaleInformation() != null ? is.getScaleInformation().getMinValue() : null));
		config.setDisplayScaleMax(anyHas.apply(is -> is.getScaleInformation() != null ? is.getScaleInformation().getMaxValue() : null));
		config.setDisplayObservedMin(anyHas.apply(IndicatorDetails::getLowestValue));
		config.setDisplayObservedMax(anyHas.apply(IndicatorDetails::getHighestValue));
		config.setDisplayStandardDeviation(anyHas.apply(IndicatorDetails::getStandardDeviation));
		config.setDisplayKurtosis(anyHas.apply(IndicatorDetails::getKurtosis));
		config.setDisplaySkewness(anyHas.apply(IndicatorDetails::getSkewNess));
		config.setDisplayCramerVanMises(anyHas.apply(IndicatorDetails::getCramerVanMises));
		return config;
	}

	/**
	 * Lombok generates getters, setters, equals, hashCode and toString. The boolean getters are
	 * named isDisplay..., which buildDescriptiveTable relies on. Every flag defaults to false.
	 */
	@lombok.Data
	public static class DisplayConfig {
		private boolean displayMean;
		private boolean displayMedian;
		private boolean displayScaleMin;
		private boolean displayScaleMax;
		private boolean displayObservedMin;
		private boolean displayObservedMax;
		private boolean displayStandardDeviation;
		private boolean displayKurtosis;
		private boolean displaySkewness;
		private boolean displayCramerVanMises;

		/**
		 * Builds the header list in column order: number, type and missing always come first, then
		 * each enabled optional column. This order is the contract that buildDescriptiveTable
		 * fills cells against.
		 */
		public List<LocalizedMessage> buildHeaders() {
			List<LocalizedMessage> headers = new ArrayList<>();
			headers.add(Translation.DataFileEditor_nr);
			headers.add(Translation.DataFileEditor_type);
			headers.add(Translation.DataFileEditor_missing);
			// Each flag adds exactly one header, matching the one cell buildDescriptiveTable adds
			// under the same flag.
			if (displayMean)
				headers.add(Translation.DataFileEditor_mean);
			if (displayMedian)
				headers.add(Translation.DataFileEditor_median);
			if (displayScaleMin)
				headers.add(Translation.DataFileEditor_scale_min);
			if (displayScaleMax)
				headers.add(Translation.DataFileEditor_scale_max);
			if (displayObservedMin)
				headers.add(Translation.DataFileEditor_observed_min);
			if (displayObservedMax)
				headers.add(Translation.DataFileEditor_observed_max);
			if (displayStandardDeviation)
				headers.add(Translation.DataFileEditor_standard_deviation);
			if (displayKurtosis)
				headers.add(Translation.DataFileEditor_excess_kurtosis);
			if (displaySkewness)
				headers.add(Translation.DataFileEditor_skewness);
			if (displayCramerVanMises)
				headers.add(Translation.DataFileEditor_cramer_van_mises_p_value);
			return headers;
		}
	}
}
