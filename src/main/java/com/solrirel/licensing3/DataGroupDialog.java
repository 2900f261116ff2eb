/*
 * Runs a dialog for editing one named data group: a group name, a logical operator and a list of
 * comparison terms, each with an indicator, an operator and one or two values. Existing terms are
 * wrapped as Canvas objects, and the indicator names plus their value suggestions come from
 * RecordGrouper.groupValuesByName. buildContent draws the name field and a grid, and every add or
 * remove in the terms list redraws the whole grid. Pressing apply runs validateInput, which sets
 * the error texts; callers then read the result through getGroupName, getLogicalOperator and
 * getTermDefinitions.
 */
package com.solrirel.licensing3;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.api.settings.FactorTerm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.RecordGrouper;
import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.LogicOperator;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.BaseDialog;

public class DataGroupDialog extends BaseDialog<Boolean> {
	/**
	 * validateInput sets this to true on every run, and validate returns it as the dialog result
	 * for apply.
	 */
	private SimpleBooleanProperty validated = new SimpleBooleanProperty(false);
	/**
	 * error text shown with the group name field; null clears it.
	 */
	private StringProperty nameError = new SimpleStringProperty();
	/**
	 * once buildContent registers its listener, each change to this list rebuilds the term grid.
	 */
	private ObservableList<Canvas> terms = FXCollections.observableArrayList();
	private StringProperty groupName = new SimpleStringProperty();
	private ObjectProperty<LogicOperator> logicalOperator = new SimpleObjectProperty<>(LogicOperator.AND);

	/**
	 * keys fill the indicator combo box, and the values of the chosen key become the suggestions
	 * for both value boxes.
	 */
	private Map<String, List<String>> valueOptions;

	public DataGroupDialog(List<ZentitleProvider> items) {
		this(items, null, null, null);
	}

	/**
	 * null termDefinitions leaves the list empty, so buildContent later adds one blank term; a
	 * null operator falls back to AND.
	 */
	public DataGroupDialog(List<ZentitleProvider> items, String name, LogicOperator logicalOperator, List<FactorTerm> termDefinitions) {
		super(Translation.DataGroupDialog_configure_a_data_group, DialogAction.close, DialogAction.apply);

		if (termDefinitions != null) {
			termDefinitions.stream().map(Canvas::of).forEach(terms::add);
		}
		groupName.set(name);
		this.logicalOperator.set(logicalOperator != null ? logicalOperator : LogicOperator.AND);
		valueOptions = RecordGrouper.groupValuesByName(items);
	}

	@Override
	protected EventHandler<ActionEvent> actionHandler(DialogAction action) {
		// consuming the event keeps the dialog open while the input is invalid; every other action
		// gets no handler.
		if (action == DialogAction.apply) {
			return event -> {
				if (!validateInput()) {
					event.consume();
				}
			};
		}
		return null;
	}

	/**
	 * builds one grid row whose combo boxes are bound to the term's own properties, so edits go
	 * straight into that Canvas.
	 */
	private void addTermRow(GridPane grid, int row, Canvas term, int termCount) {
		String[] indicators = valueOptions.keySet().stream().toArray(String[]::new);
		ObservableList<String> increasingValueOptions = FXCollections.observableArrayList();
		// offer the known values of the selected indicator as suggestions
		term.name.addListener((ChangeListener<String>) (observable, previousValue, currentValue) -> {
			// cleared first, so suggestions of the indicator chosen before do not stay in the
			// list.
			increasingValueOptions.clear();
			increasingValueOptions.addAll(valueOptions.get(currentValue));
		});

		ComboBox cbName = ControlFactory.createComboBox(indicators, term.name);
		ComboBox cbOperator = ControlFactory.createComboBox(ComparisonOperator.values(), term.operator);
		ComboBox cbValue1 = ControlFactory.createComboBox(new String[]{}, term.leftTerm);
		// both value boxes share this one list, so a new indicator updates the suggestions of
		// both.
		cbValue1.itemsProperty().bind(new SimpleObjectProperty<>(increasingValueOptions));
		// the first value stays disabled until an operator is chosen.
		cbValue1.disableProperty().bind(term.operator.isNull());
		cbValue1.setEditable(true);
		// the second value is only used by range operators
		ComboBox cbValue2 = ControlFactory.createComboBox(new String[]{}, term.rightTerm);
		cbValue2.itemsProperty().bind(new SimpleObjectProperty<>(increasingValueOptions));
		cbValue2.disableProperty().bind(term.operator.isEqualTo(ComparisonOperator.BETWEEN).or(term.operator.isEqualTo(ComparisonOperator.NOT_BETWEEN)).not());
		cbValue2.setEditable(true);
		grid.addRow(row, cbName, cbOperator, cbValue1, cbValue2);

		// the delete button and its column 4 exist only when there is more than one term, so the
		// last remaining term cannot be removed; removing a term fires the list listener, which
		// redraws the grid.
		if (termCount > 1) {
			Button btnDelete = new Button(null, Icon.DELETE.createNode());
			btnDelete.setOnAction(event -> terms.remove(term));
			btnDelete.setMinWidth(60);
			btnDelete.setMaxWidth(Double.MAX_VALUE);
			grid.add(btnDelete, 4, row);
		}
		cbName.setMinWidth(150);
		cbOperator.setMinWidth(150);
		cbValue1.setMinWidth(150);
		cbValue2.setMinWidth(150);
		cbName.setMaxWidth(200);
		cbOperator.setMaxWidth(200);
		cbValue1.setMaxWidth(200);
		cbValue2.setMaxWidth(200);
	}

	/**
	 * apply returns the validated flag after a fresh check; any other action, such as close,
	 * yields false.
	 */
	protected Boolean validate(DialogAction action) {
		if (action == DialogAction.apply) {
			validateInput();
			return validated.getValue();
		}
		return false;
	}

	@Override
	protected void buildContent(VBox container) {
		container.getChildren().add(ControlFactory.createFormField(Translation.DataGroupDialog_group_name, nameError, ControlFactory.createTextField(groupName)));

		GridPane grid = new GridPane();
		grid.setVgap(10);
		grid.setHgap(7);
		grid.setMaxWidth(Double.MAX_VALUE);
		container.getChildren().add(grid);

		// ensures the grid always shows at least one editable term row.
		if (terms.isEmpty()) {
			terms.add(new Canvas());
		}
		// registered before the first build; any later add or delete redraws the grid from the
		// current list.
		terms.addListener((ListChangeListener<Canvas>) change -> rebuildTermGrid(grid));

		rebuildTermGrid(grid);
	}

	public String getGroupName() {
		return groupName.get();
	}

	public LogicOperator getLogicalOperator() {
		return logicalOperator.get();
	}

	/**
	 * converts the terms in list order into new FactorTerm objects without checking them; call
	 * validateInput first if the values must be complete.
	 */
	public List<FactorTerm> getTermDefinitions() {
		return terms.stream().map(this::toTermDefinition).collect(Collectors.toList());
	}

	private FactorTerm toTermDefinition(Canvas term) {
		FactorTerm definition = new FactorTerm();
		definition.setName(term.name.get());
		definition.setOperator(term.operator.get());
		definition.setLeftTerm(NumberFormats.toNumber(term.leftTerm.get()));
		definition.setRightTerm(NumberFormats.toNumber(term.rightTerm.get()));
		return definition;
	}

	private void rebuildTermGrid(GridPane grid) {
		grid.getChildren().clear();

		int termCount = terms.size();
		ColumnConstraints col0 = new ColumnConstraints();
		col0.setFillWidth(true);
		// with several terms the four columns take 22.5% each and the delete column takes 10%,
		// giving 100%; a single term gives four columns of 25%.
		col0.setPercentWidth(termCount > 1 ? 22.5 : 25);
		col0.setHgrow(Priority.ALWAYS);
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setFillWidth(true);
		col1.setPercentWidth(termCount > 1 ? 22.5 : 25);
		ColumnConstraints col2 = new ColumnConstraints();
		col2.setFillWidth(true);
		col2.setPercentWidth(termCount > 1 ? 22.5 : 25);
		ColumnConstraints col3 = new ColumnConstraints();
		col3.setFillWidth(true);
		col3.setPercentWidth(termCount > 1 ? 22.5 : 25);

		grid.getColumnConstraints().clear();
		grid.getColumnConstraints().addAll(col0, col1, col2, col3);

		if (termCount > 1) {
			ColumnConstraints col4 = new ColumnConstraints();
			col4.setFillWidth(true);
			col4.setPercentWidth(10);
			grid.getColumnConstraints().add(col4);
		}

		// starts at -1 so that the first incrementAndGet returns row 0; with 3 terms the rows are
		// 0 operator selector, 1 headers, 2 to 4 terms and 5 the add button.
		AtomicInteger rowIndex = new AtomicInteger(-1);
		if (termCount > 1) {
			// spans all five columns, so the operator selector sits above the headers.
			grid.add(ControlFactory.createLabeledControl(Translation.DataGroupDialog_link_multiple_terms, ControlFactory.createComboBox(LogicOperator.values(), logicalOperator)), 0, rowIndex.incrementAndGet(), 5, 1);
		}

		grid.addRow(rowIndex.incrementAndGet(), ControlFactory.createLabel(Translation.DataGroupDialog_indicator, "text-caption"), ControlFactory.createLabel(Translation.DataGroupDialog_operator, "text-caption"), ControlFactory.createLabel(Translation.DataGroupDialog_value, "text-caption"), ControlFactory.createLabel(Translation.DataGroupDialog_value, "text-caption"));

		for (int i = 0; i < termCount; i++) {
			addTermRow(grid, rowIndex.incrementAndGet(), terms.get(i), termCount);
		}

		grid.add(ControlFactory.createButton(Translation.DataGroupDialog_add_term, event -> terms.add(new Canvas())), 0, rowIndex.incrementAndGet(), 5, 1);

		updateSize();
	}

	/**
	 * checks the group name and every term, sets the matching error texts and returns false if
	 * either check fails; the message is reset first so an old error does not remain after the
	 * input is corrected.
	 */
	private boolean validateInput() {
		boolean valid = true;
		validated.set(true);
		messageProperty().set(null);

		String name = StringUtils.trimToNull(groupName.get());
		// trimToNull already turns blank text into null, so the isBlank check only guards again.
		if (name == null || name.isBlank()) {
			nameError.set(Translation.DataGroupDialog_please_provide_a_group_name.translation());
			valid = false;
		} else {
			nameError.set(null);
		}

		long invalidTerms = terms.stream().filter(t -> !isTermComplete(t)).count();
		// picks the singular text for one incomplete term; for example 3 incomplete terms give the
		// plural text with 3 as its parameter.
		if (invalidTerms == 1) {
			valid = false;
			messageProperty().set(Translation.DataGroupDialog_1_term_is_not_set_up_correctly);
		} else if (invalidTerms > 1) {
			messageProperty().set(Translation.DataGroupDialog_x_terms_are_not_set_up_correctly.withParameters(invalidTerms));
			valid = false;
		}

		return valid;
	}

	/**
	 * needs both a name and an operator; GREATER_THAN and LOWER_THAN need a numeric first value,
	 * the two range operators need two numeric values, and the equality operators accept any
	 * non-blank text; any other operator throws IllegalArgumentException.
	 */
	public boolean isTermComplete(Canvas term) {
		if (term.operator.get() != null && term.name.get() != null) {
			switch (term.operator.get()) {
				case GREATER_THAN:
				case LOWER_THAN:
					return isParsableValue(term.leftTerm.get());
				case BETWEEN:
				case NOT_BETWEEN:
					return isParsableValue(term.leftTerm.get()) && isParsableValue(term.rightTerm.get());
				case EQUALS:
				case NOT_EQUAL:
					return StringUtils.isNotBlank(term.leftTerm.get());
				default:
					throw new IllegalArgumentException();
			}
		}
		return false;
	}

	private boolean isParsableValue(String value) {
		if (value == null) {
			return false;
		}
		// counts as numeric when parseDouble returns a non-null result with null as its fallback.
		return NumberFormats.parseDouble(value, null) != null;
	}

	@Override
	protected Boolean convertResult(DialogAction action) {
		return validate(action);
	}

}
