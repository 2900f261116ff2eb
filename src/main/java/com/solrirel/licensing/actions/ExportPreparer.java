/*
 * Moves the focus off a text input control in the application's scene before the model is written.
 * Moving the focus ends the edit, so the value still being typed is committed. Nothing happens
 * when there is no scene or another kind of node has the focus.
 */
package com.solrirel.licensing.actions;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;

import com.solrirel.SolriRelApplication;

/**
 * Makes pending input part of the model before it is written: a text field being edited keeps
 * its value until it loses the focus, so the focus moves away from it.
 */
final class ExportPreparer {

	private ExportPreparer() {
	}

	static void prepare() {
		Scene scene = SolriRelApplication.getScene();
		// No scene yet means nothing is being edited.
		if (scene == null) {
			return;
		}
		Node focused = scene.getFocusOwner();
		if (focused instanceof TextInputControl && scene.getRoot() != null) {
			// The root takes the focus, so the text control loses it and commits its value.
			scene.getRoot().requestFocus();
		}
	}
}
