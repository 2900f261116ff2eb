/*
 * Base menu action that keeps a Settings context for subclasses to read.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.Settings;

public abstract class AbstractContextAction extends MenuAction {

	protected Settings context;

	public AbstractContextAction(Settings context) {
		this.context = context;
	}

	/**
	 * Declared final, so no subclass can override it.
	 */
	@Override
	public final BooleanExpression disabledProperty() {
		return null;
	}
}
