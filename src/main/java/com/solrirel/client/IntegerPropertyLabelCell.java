/*
 * Table cell that shows a row's integer property as a centered label that tracks value changes.
 * The label is disabled while the row's `ZentitleProvider` is not selected, and the cell is
 * cleared when the item is null.
 */
package com.solrirel.client;

import javafx.beans.property.IntegerProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

final class IntegerPropertyLabelCell extends TableCell<ZentitleProvider, IntegerProperty> {

	protected void updateLabel(IntegerProperty str, boolean empty) {
		super.updateItem(str, empty);
		if (str != null) {
			ZentitleProvider rowItem = this.getTableRow().getItem();
			Label label = com.solrirel.ui.dialog.ControlFactory.createLabel(
					str.asString());
			
			// The binding follows the selection state live, so toggling selection enables or
			// disables the label without rebuilding the cell.
			label.disableProperty().bind(rowItem.selectedProperty().not());
			setGraphic(label);
			setAlignment(Pos.CENTER);
		} else {
			setGraphic(null);
		}
	}

	@Override
	protected void updateItem(IntegerProperty str, boolean empty) {
		updateLabel(str, empty);
	}
}
