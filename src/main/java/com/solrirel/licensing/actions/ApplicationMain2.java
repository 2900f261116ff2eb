/*
 * A list cell that shows an indicator's name, and shows nothing for an empty row or a null item.
 */
package com.solrirel.licensing.actions;

import javafx.scene.control.ListCell;

import com.solrirel.api.settings.IndicatorDetails;

/**
 * A row of the indicator list of the model editor: the indicator's name; an empty row shows
 * nothing.
 */
class ApplicationMain2 extends ListCell<IndicatorDetails> {

	@Override
	protected void updateItem(IndicatorDetails item, boolean empty) {
		// The super call keeps the cell's empty and item state in step before the text is set.
		super.updateItem(item, empty);
		if (empty || item == null) {
			// Cells are reused for other rows, so an empty row must clear what an earlier item
			// left behind.
			setText(null);
			setGraphic(null);
		}
		else {
			setText(item.getName());
		}
	}
}
