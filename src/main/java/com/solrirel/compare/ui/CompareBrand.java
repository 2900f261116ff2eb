/*
 * A toolbar action whose execute call toggles the viewer between horizontal and vertical
 * orientation, labelled with the toggle-orientation translation and shown with the reports icon.
 */
package com.solrirel.compare.ui;

import javafx.geometry.Orientation;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * The comparison's toolbar button: puts the two reports side by side or one above the other.
 */
class CompareBrand extends MenuAction {

	private final CompareViewer viewer;

	CompareBrand(CompareViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void execute() {
		viewer.setOrientation(viewer.getOrientation() == Orientation.HORIZONTAL ? Orientation.VERTICAL : Orientation.HORIZONTAL);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.CompareEditor_toggle_orientation;
	}

	@Override
	public Icon getIcon() {
		return Icon.REPORTS;
	}
}
