package com.solrirel.document.licensing;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * Wraps an action of the history so that running or reverting it marks the document modified.
 */
public class DocumentToggleAction extends ToggleAction {

	private final ModelDocument document;
	private final ToggleAction action;

	public DocumentToggleAction(ModelDocument document, ToggleAction action) {
		super(action.isEnabled());
		this.document = document;
		this.action = action;
	}

	@Override
	protected void onActivate() {
		action.activate();
		document.setModified(true);
	}

	@Override
	protected void onRefresh() {
		action.refresh();
		document.setModified(true);
	}
}
