/*
 * Shows the columns read from a data file as an editable JavaFX table whose cells bind straight to
 * each item's properties, so edits go into the items themselves. A second list mirrors the items
 * with an extractor on label and selection, so renaming a column or ticking its box changes that
 * list as well. The hasResults binding is recomputed from that list and turns true while a
 * selected item has a blank trimmed label or shares one with another selected item.
 */
package com.solrirel.client;

import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.settings.ScaleType;
import com.solrirel.licensing9.Translation;

/**
 * The columns read from a data file, one row each: whether it is imported, its name and the name
 * it gets, its scale type and range, its missing values and most frequent texts. It has results
 * (problems that stop the import) while two imported columns share a name or one has none.
 */
final class IndicatorTable extends TableView<ZentitleProvider> {

	/**
	 * True while the selected columns' names block the import; it is built once in the constructor
	 * and read through hasResultsProperty.
	 */
	private final BooleanBinding hasResults;

	IndicatorTable(ObservableList<ZentitleProvider> items) {
		super(items);
		getStyleClass().addAll("dense", "striped");
		setEditable(true);

		TableColumn<ZentitleProvider, Boolean> selected = new TableColumn<>();
		selected.setCellValueFactory(c -> c.getValue().selectedProperty());
		// The check box cell writes straight into selectedProperty, which the watched list and the
		// type combo boxes both observe.
		selected.setCellFactory(CheckBoxTableCell.forTableColumn(selected));
		selected.setEditable(true);

		TableColumn<ZentitleProvider, String> name = new TableColumn<>(Translation.ImportDataFileDialog_name.translation());
		name.setCellValueFactory(c -> c.getValue().labelProperty());
		// With no edit commit handler of its own, the column's default handler writes the
		// committed text into the label property, which the name check then sees.
		name.setCellFactory(TextFieldTableCell.forTableColumn());
		name.setEditable(true);

		TableColumn<ZentitleProvider, ScaleType> type = new TableColumn<>(Translation.ImportDataFileDialog_scale.translation());
		type.setCellValueFactory(c -> c.getValue().typeProperty());
		type.setCellFactory(c -> new TypeCell());

		TableColumn<ZentitleProvider, javafx.beans.property.DoubleProperty> min = new TableColumn<>(Translation.ImportDataFileDialog_min.translation());
		// The cell gets the DoubleProperty object itself, wrapped, not its current number, so the
		// cell works on the item's own property.
		min.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().minValueProperty()));
		min.setCellFactory(c -> new DoubleEditCell());

		TableColumn<ZentitleProvider, Number> max = new TableColumn<>(Translation.ImportDataFileDialog_max.translation());
		// No cell factory is set, so the maximum is shown with the default cell and cannot be
		// edited.
		max.setCellValueFactory(c -> c.getValue().maxValueProperty());

		TableColumn<ZentitleProvider, javafx.beans.property.IntegerProperty> missing = new TableColumn<>(Translation.ImportDataFileDialog_missing.translation());
		// The cell gets the IntegerProperty itself, as in the minimum column.
		missing.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().missingCellCountProperty()));
		missing.setCellFactory(c -> new IntegerPropertyLabelCell());

		TableColumn<ZentitleProvider, String> top = new TableColumn<>();
		// No header text and no cell factory, so the column shows the value with the default cell.
		top.setCellValueFactory(c -> c.getValue().topValuesProperty());

		getColumns().addAll(java.util.List.of(selected, name, type, min, max, missing, top));

		// The extractor makes this list report a change whenever any item's label or selection
		// changes, and the binding depends on this list for that reason.
		ObservableList<ZentitleProvider> watched = FXCollections.observableArrayList(
				i -> new javafx.beans.Observable[] { i.labelProperty(), i.selectedProperty() });
		// Every add, remove or reorder of items replaces the whole mirror, keeping it the same as
		// items.
		items.addListener((javafx.collections.ListChangeListener<ZentitleProvider>) c -> watched.setAll(items));
		// The listener sees only later changes, so the items already present are copied here.
		watched.setAll(items);
		hasResults = Bindings.createBooleanBinding(() -> {
			// Only selected items count, and a null label becomes "" through trimToEmpty. For
			// example, selected labels " A", "A", "B" trim to A, A, B, which has 2 distinct values
			// out of 3, so the binding is true.
			var labels = watched.stream().filter(ZentitleProvider::isSelected).map(i -> StringUtils.trimToEmpty(i.getLabel()))
					.collect(Collectors.toList());
			return labels.stream().anyMatch(String::isEmpty) || labels.stream().distinct().count() != labels.size();
		}, watched);
	}

	BooleanBinding hasResultsProperty() {
		return hasResults;
	}

	/** The scale types the column's values allow. */
	private static final class TypeCell extends TableCell<ZentitleProvider, ScaleType> {
		@Override
		protected void updateItem(ScaleType value, boolean empty) {
			super.updateItem(value, empty);
			// The row, or its item, can be missing while the cell is being reused or is not yet
			// attached, and then the cell shows nothing.
			ZentitleProvider item = getTableRow() != null ? getTableRow().getItem() : null;
			if (empty || item == null) {
				setGraphic(null);
				return;
			}
			// A new combo box is built on every update, listing what getAllowedTypes returns for
			// this row's item.
			ComboBox<ScaleType> box = new ComboBox<>(item.getAllowedTypes());
			box.setValue(item.getType());
			// The listener is added after setValue, so showing the current type never writes it
			// back.
			box.valueProperty().addListener((o, old, type) -> {
				// Writes back only a real change, so choosing the type the item already has leaves
				// the item alone.
				if (!Objects.equals(type, item.getType())) {
					item.setType(type);
				}
			});
			// The box stays disabled while the row is not selected for import, and follows the
			// check box as it changes.
			box.disableProperty().bind(item.selectedProperty().not());
			setGraphic(box);
		}
	}
}
