/*
 * Adds the flat and toolbar-action style classes to a menu action's button and sets its id to the
 * action's simple class name. When the action has a translation key, it also sets the accessible
 * text to that translation.
 */
package com.solrirel.integrity4;

import javafx.scene.control.Button;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;

/**
 * Gives a button that runs a menu action the look of the toolbar: flat, and named after its action
 * so that a style sheet or a test can find it.
 */
public final class ButtonStyler {

	private ButtonStyler() {
	}

	public static void apply(Button button, MenuAction action) {
		button.getStyleClass().addAll("flat", "toolbar-action");
		button.setId(action.getClass().getSimpleName());
		if (action.getTranslationKey() != null) {
			button.setAccessibleText(action.getTranslationKey().translation());
		}
	}
}
