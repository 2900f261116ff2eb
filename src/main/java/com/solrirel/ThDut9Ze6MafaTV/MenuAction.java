/*
 * Base of all menu, toolbar and key actions: only execute must be written. Every other hook
 * returns null by default, and subclasses override the ones they need. getTranslation falls back
 * to getTranslationKey, so a subclass that sets only the menu label gets the same toolbar label.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.binding.StringExpression;
import javafx.scene.input.KeyCombination;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * An action shown as a menu item, a toolbar button or bound to a key. Subclasses supply what they
 * have; a null answer means "none" (no icon, no condition, always enabled, always visible).
 */
public abstract class MenuAction {

	/**
	 * Runs the action.
	 */
	public abstract void execute();

	/**
	 * While true the item or button is disabled; null means always enabled.
	 */
	public BooleanExpression disabledProperty() {
		return null;
	}

	/**
	 * While false the item or button is hidden (e.g. the feature is not licensed); null means
	 * always shown.
	 */
	public BooleanExpression licenseCondition() {
		return null;
	}

	/**
	 * The label of the menu item.
	 */
	public LocalizedMessage getTranslationKey() {
		return null;
	}

	/**
	 * The label of the toolbar button; the menu label unless a shorter one is given.
	 */
	public LocalizedMessage getTranslation() {
		return getTranslationKey();
	}

	/**
	 * A label that changes; it takes the place of the fixed label.
	 */
	public StringExpression getTextExpression() {
		return null;
	}

	/**
	 * Non-blank while the action is not licensed; the menu shows it after the label.
	 */
	public StringExpression getNotLicensedMessage() {
		return null;
	}

	/**
	 * Null means the item has no icon.
	 */
	public Icon getIcon() {
		return null;
	}

	/**
	 * The icon in its coloured ring, for the main toolbar.
	 */
	public Icon getRingIcon() {
		return null;
	}

	/**
	 * An icon that changes; it takes the place of the fixed icon.
	 */
	public ObjectExpression<Icon> getGraphicExpression() {
		return null;
	}

	/**
	 * While true a toggle button of the action shows pressed (its effect is in place); null for
	 * an action that is no toggle.
	 */
	public BooleanExpression getSelectedBinding() {
		return null;
	}

	/**
	 * Null means the action has no key combination.
	 */
	public KeyCombination getAccellerator() {
		return null;
	}
}
