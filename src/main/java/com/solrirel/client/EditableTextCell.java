/*
 * Table cell that shows a text field bound to a scale entry's string property, enabled only while
 * the entry is selected, and hands the field with a validity binding to a CellEditor.
 */
package com.solrirel.client;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.ui.dialog.ControlFactory;

/**
 * Lombok generates the constructor taking existingNames, then items.
 */
@AllArgsConstructor
final class EditableTextCell extends TableCell<ScaleGroup.ScaleEntry, StringProperty> {

	private ObservableList<String> existingNames;
	private ObservableList<ScaleGroup.ScaleEntry> items;

	protected void updateCell(StringProperty item, boolean empty) {
		super.updateItem(item, empty);
		ScaleGroup.ScaleEntry entry = getTableRow().getItem();
		if (item != null) {
			TextField control = ControlFactory.createTextField(item);
			// Valid only when the entry is selected and either already in items or its trimmed
			// name is in existingNames; an unselected entry is always invalid. The binding
			// recomputes when either list or the selection changes, not when the name text
			// changes.
			BooleanBinding invalid = Bindings.createBooleanBinding(() -> {
				if (entry.isSelected() && (items.contains(entry) || existingNames.contains(StringUtils.trimToEmpty(entry.getName())))) {
					return false;
				}
				return true;
			}, existingNames, items, entry.selectedProperty());
			control.disableProperty().bind(entry.selectedProperty().not());
			setGraphic(new CellEditor(control, invalid));
		} else {
			setGraphic(null);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void updateItem(StringProperty item, boolean empty) {
		updateCell(item, empty);
	}

}
