/*
 * Sets a node's accessible role and text from a localized label, given either directly or through
 * a menu action's translation key.
 */
package com.solrirel.editor.util.view;

import javafx.scene.AccessibleRole;
import javafx.scene.Node;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Gives the icon-only buttons of the editor toolbar a text for screen readers.
 */
public final class AccessibilitySupport {

	private AccessibilitySupport() {
	}

	/**
	 * Describes the node with the label of the action.
	 */
	public static void describe(Node node, MenuAction action) {
		describe(node, action.getTranslationKey());
	}

	/**
	 * Describes the node with a label; nothing for none.
	 */
	public static void describe(Node node, LocalizedMessage label) {
		if (label == null) {
			return;
		}
		// Only the default NODE role becomes BUTTON; a role set earlier is kept, while the text is
		// still replaced.
		if (node.getAccessibleRole() == AccessibleRole.NODE) {
			node.setAccessibleRole(AccessibleRole.BUTTON);
		}
		node.setAccessibleText(label.translation());
	}
}
