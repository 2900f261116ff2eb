/*
 * Builds data groups from one column of the loaded data file. execute filters the service's
 * columns by their number of distinct values and lets the user pick one by name. generate then
 * creates one "column = value" group per value, counting its cases with RuleEvaluator. Groups with
 * hits are appended to the file's group model, after which the service is refreshed.
 * distinctValues serves both the candidate filter and the group generation, so the values counted
 * and the values grouped are formatted the same way.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.control.ChoiceDialog;

import com.solrirel.integrity3.NumberFormats;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.RuleEvaluator;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.FactorTerm;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.LogicOperator;
import com.solrirel.client.CellValue;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.main.LicensingSettings;

/**
 * Data view menu entry that generates data groups from one column of the open data file: one
 * group per value the column takes ("column = value"), for the cases with that value. Only columns
 * with at most {@link #MAX_VALUES} different values qualify.
 */
public class PasteMenuEntry extends MenuAction {

	/** The most different values a column may take to be split into groups. */
	public static final int MAX_VALUES = 10;

	/**
	 * The singleton is fetched once, when the entry is constructed.
	 */
	private final LicensingSettings service = LicensingSettings.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return service.loadedProperty().not();
	}

	@Override
	public void execute() {
		AppSettingsProvider file = service.getCurrentSetup();
		// With no setup loaded, execute returns silently.
		if (file == null) {
			return;
		}
		List<ZentitleProvider> columns = service.getColumns();
		List<String> candidates = columns.stream()
				.filter(column -> {
					int values = distinctValues(column).size();
					// Columns with no usable value (0) or more than MAX_VALUES values are dropped.
					// For example, cells 1, 2, 2, 3 give 3 values, so that column qualifies.
					return values > 0 && values <= MAX_VALUES;
				})
				.map(ZentitleProvider::getName)
				.collect(Collectors.toList());
		if (candidates.isEmpty()) {
			Dialogs.showWarning(Translation.DataGroupGenerationDialog_your_datafile_does_not_contain_any_appropriate_data_column_warning);
			return;
		}
		// The first candidate is preselected, and only one column can be chosen.
		ChoiceDialog<String> dialog = new ChoiceDialog<>(candidates.get(0), candidates);
		dialog.setTitle(Translation.DataGroupGenerationDialog_generate_data_groups.translation());
		dialog.setHeaderText(Translation.DataGroupGenerationDialog_please_choose_at_least_one_group_column.translation());
		Optional<String> chosen = dialog.showAndWait();
		if (chosen.isEmpty()) {
			return;
		}
		// Looks up the column by the chosen name. The first column with that name wins, and a
		// match exists because the candidates came from this same list.
		ZentitleProvider column = columns.stream().filter(c -> c.getName().equals(chosen.get())).findFirst().orElseThrow();
		List<GroupDefinition> groups = generate(columns, column);
		// Reached when every value's group matched no case.
		if (groups.isEmpty()) {
			Dialogs.showWarning(Translation.DataGroupGenerationDialog_no_matching_groups_found);
			return;
		}
		// The new groups are appended to the existing ones, then the settings are written back to
		// the file and the service reloads.
		AppSettings settings = file.getSettings();
		settings.getGroupModel().getGroups().addAll(groups);
		file.setSettings(settings);
		service.refresh();
	}

	/**
	 * @return One group per value of the column that some case has, with its number of cases.
	 */
	static List<GroupDefinition> generate(List<ZentitleProvider> columns, ZentitleProvider column) {
		// Each distinct value yields one EQUALS term on the column, wrapped in an AND group. All
		// columns are passed along so the rule evaluator can test the cases.
		List<GroupDefinition> groups = new ArrayList<>();
		for (String value : distinctValues(column)) {
			FactorTerm term = new FactorTerm();
			term.setName(column.getName());
			term.setOperator(ComparisonOperator.EQUALS);
			term.setLeftTerm(value);
			GroupDefinition group = new GroupDefinition();
			// A new random id on every run, so generating twice adds a second set of groups with
			// fresh ids.
			group.setId(UUID.randomUUID());
			// For example, column "age" with value "3" is named "age = 3".
			group.setName(column.getName() + " = " + value);
			group.setLogic(LogicOperator.AND);
			group.setTerms(new ArrayList<>(List.of(term)));
			// The long count of matching cases is cast to int.
			group.setHits((int) RuleEvaluator.evaluate(columns, group).count());
			if (group.getHits() > 0) {
				groups.add(group);
			}
		}
		return groups;
	}

	/**
	 * @return The values the column's cases take (missing values left out), in order of
	 *         appearance.
	 */
	static Set<String> distinctValues(ZentitleProvider column) {
		// A LinkedHashSet drops repeated values and keeps the order of first appearance.
		Set<String> values = new LinkedHashSet<>();
		for (CellValue cell : column.getValues()) {
			// numbers as the data group dialog offers them: whole numbers without decimals
			if (cell != null && cell.isNumeric()) {
				// Whole numbers lose their decimals, so 3.0 becomes "3" and merges with a text
				// cell "3". Other numbers go through NumberFormats.format.
				values.add(NumberFormats.isWholeNumber(cell.getNumber()) ? "" + cell.getNumber().intValue()
						: NumberFormats.format(cell.getNumber()));
			} else if (cell != null && !cell.isMissing()) {
				values.add(cell.getText());
			}
		}
		return values;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.MainToolbar_generate_data_groups;
	}

	@Override
	public Icon getIcon() {
		return Icon.GROUPS;
	}
}
