/*
 * Wraps a cell's control and keeps its danger pseudo-class in step with the binding; a null
 * binding leaves the control unmarked.
 */
package com.solrirel.client;

import atlantafx.base.theme.Styles;

import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * Holds the control of an editable table cell and marks it as a problem while the given binding
 * (if any) is true.
 */
final class CellEditor extends StackPane {

	private final BooleanBinding invalid;

	CellEditor(Node control, BooleanBinding invalid) {
		super(control);
		this.invalid = invalid;
		if (invalid != null) {
			// Sets the initial state, because the listener reacts only to later changes.
			control.pseudoClassStateChanged(Styles.STATE_DANGER, invalid.get());
			invalid.addListener((o, old, value) -> control.pseudoClassStateChanged(Styles.STATE_DANGER, value));
		}
	}
}
