/*
 * Contract for the pages of the licence dialog. Each page supplies a localized message and a
 * DialogState. A page may override initialize, which does nothing by default.
 */
package com.solrirel.license.ui;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * A page of the licence dialog: its title and the state the dialog shows it in.
 */
interface Dialog2 {

	/**
	 * The state a page stands for; the dialog marks its header with it.
	 */
	enum DialogState {
		NEUTRAL,
		PROCESSING,
		LICENSED,
		OCCUPIED,
		PROBLEM,
		DEACTIVATION_NOT_POSSIBLE
	}

	/**
	 * Builds the page's content; called once, when the dialog shows the page.
	 */
	default void initialize() {
	}

	LocalizedMessage getMessage();

	DialogState getStatus();
}
