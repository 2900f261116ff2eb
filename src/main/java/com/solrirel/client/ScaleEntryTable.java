/*
 * Shows the indicators of the ScaleGroup held by the given property as an editable table, and
 * replaces all rows whenever the property changes. Every change to the entries, including name
 * edits and selection changes through the extractor, recomputes valid: the selected entries whose
 * trimmed name is non-blank and unique among the selected ones. valid goes to the name and mean
 * cells. hasResults turns true as soon as some selected entry is missing from valid.
 */
package com.solrirel.client;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.licensing9.Translation;

/**
 * The indicators of covariance data, one row each: whether it is imported, the name it gets, its
 * mean and its standard deviation. It has results (problems that stop the import) while an
 * imported indicator has no name or shares its name with another one.
 */
final class ScaleEntryTable extends TableView<ScaleGroup.ScaleEntry> {

	/**
	 * The extractor makes name edits and check box changes count as list changes, so the listener
	 * at 232 and the binding both react to them.
	 */
	private final ObservableList<ScaleGroup.ScaleEntry> entries = FXCollections.observableArrayList(
			e -> new javafx.beans.Observable[] { e.displayNameProperty(), e.selectedProperty() });
	/** The imported entries whose name is set and not shared. */
	private final ObservableList<ScaleGroup.ScaleEntry> valid = FXCollections.observableArrayList();
	private final BooleanBinding hasResults;

	ScaleEntryTable(ObjectProperty<ScaleGroup> matrix) {
		super();
		setItems(entries);
		getStyleClass().addAll("dense", "striped");
		setEditable(true);

		TableColumn<ScaleGroup.ScaleEntry, Boolean> selected = new TableColumn<>();
		selected.setCellValueFactory(c -> c.getValue().selectedProperty());
		selected.setCellFactory(CheckBoxTableCell.forTableColumn(selected));
		selected.setEditable(true);

		TableColumn<ScaleGroup.ScaleEntry, javafx.beans.property.StringProperty> name = new TableColumn<>(
				Translation.ImportDataFileDialog_name.translation());
		name.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().displayNameProperty()));
		// Each name cell gets a new empty list and the shared valid list, which updateValid keeps
		// current.
		name.setCellFactory(c -> new EditableTextCell(FXCollections.observableArrayList(), valid));

		TableColumn<ScaleGroup.ScaleEntry, ObjectProperty<Double>> mean = new TableColumn<>(Translation.ImportDataFileDialog_mean.translation());
		mean.setCellValueFactory(c -> new javafx.beans.property.ReadOnlyObjectWrapper<>(c.getValue().meanProperty()));
		// The mean cell gets the entry's ObjectProperty<Double> itself, wrapped, and the shared
		// valid list.
		mean.setCellFactory(c -> new NullableDoubleEditCell(valid));

		TableColumn<ScaleGroup.ScaleEntry, Double> deviation = new TableColumn<>(Translation.ImportDataFileDialog_standard_deviation.translation());
		// No cell factory is set, so the standard deviation is shown with the default cell and
		// cannot be edited.
		deviation.setCellValueFactory(c -> c.getValue().stdDevProperty());

		getColumns().addAll(List.of(selected, name, mean, deviation));

		// A null group empties the table. A change listener fires only on later changes, so the
		// group already present is copied at 229.
		matrix.addListener((o, old, group) -> entries.setAll(group != null ? group.getEntries() : List.of()));
		if (matrix.get() != null) {
			entries.setAll(matrix.get().getEntries());
		}
		// The listener is added after the first fill, so the explicit call that follows sets valid
		// for the starting rows.
		entries.addListener((javafx.collections.ListChangeListener<ScaleGroup.ScaleEntry>) c -> updateValid());
		updateValid();
		// Compares the number of selected entries with the number of valid ones. For example,
		// selected names "x", "x", "y" leave only "y" in valid, so 3 != 1 and the binding is true.
		hasResults = Bindings.createBooleanBinding(
				() -> entries.stream().filter(ScaleGroup.ScaleEntry::isSelected).count() != valid.size(), entries, valid);
	}

	private void updateValid() {
		// Holds every selected trimmed name, duplicates included, so the count at 243 can find
		// names that occur more than once.
		List<String> names = entries.stream().filter(ScaleGroup.ScaleEntry::isSelected)
				.map(e -> StringUtils.trimToEmpty(e.getDisplayName())).collect(Collectors.toList());
		valid.setAll(entries.stream().filter(ScaleGroup.ScaleEntry::isSelected).filter(e -> {
			String n = StringUtils.trimToEmpty(e.getDisplayName());
			// For example, names "a " and "a" both trim to "a", which counts 2, so neither entry
			// is valid; a blank name is never valid.
			return !n.isEmpty() && names.stream().filter(n::equals).count() == 1;
		}).collect(Collectors.toList()));
	}

	BooleanBinding hasResultsProperty() {
		return hasResults;
	}
}
