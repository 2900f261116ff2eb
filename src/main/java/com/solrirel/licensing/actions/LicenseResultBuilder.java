/*
 * A toolbar action bound to the results currently displayed, held in a shared property. It is
 * disabled while that property is null. When run, it passes the entry's project session to the
 * ReportSession singleton's handle, or, for an entry without a project, passes the entry to
 * discard.
 */
package com.solrirel.licensing.actions;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.license4.ReportEntry;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Header button of the model panel that opens the full report of the results the model shows;
 * disabled while it shows none.
 */
class LicenseResultBuilder extends MenuAction {

	/**
	 * Shared with the editor; read fresh on each execute.
	 */
	private final ObjectProperty<ReportEntry> displayed;

	/**
	 * @param document the model in the panel; the results shown are its results
	 * @param displayed the results the model shows, null for none
	 */
	LicenseResultBuilder(ModelDocument document, ObjectProperty<ReportEntry> displayed) {
		this.displayed = displayed;
	}

	@Override
	public void execute() {
		ReportEntry entry = displayed.get();
		// Nothing happens without results, which the disabled binding normally prevents anyway.
		if (entry == null) {
			return;
		}
		if (entry.getProject() != null) {
			ReportSession.getInstance().handle(entry.getProject());
		}
		else {
			// An entry without a project is passed to discard instead of being opened.
			ReportSession.getInstance().discard(entry);
		}
	}

	@Override
	public BooleanExpression disabledProperty() {
		// An expression that follows displayed, so the button enables itself as soon as results
		// appear.
		return displayed.isNull();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.PathModelEditor_open_full_report;
	}

	@Override
	public Icon getIcon() {
		return Icon.REPORT;
	}
}
