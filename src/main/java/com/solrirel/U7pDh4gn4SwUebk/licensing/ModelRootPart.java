/*
 * Clean-up step that refreshes the document's column names on both activation and undo. It passes
 * false to the base constructor, whereas the connection commands pass true.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * The first part of every clean-up of a model: brings the document's list of the data file
 * columns its variables use up to date, after the change and after its undo.
 */
public final class ModelRootPart extends AppMain {

	private final ModelDocument document;

	public ModelRootPart(ModelDocument document) {
		super(false);
		this.document = document;
	}

	@Override
	protected void onActivate() {
		document.refreshNames();
	}

	@Override
	protected void onUndo() {
		// Refreshing again after undo keeps the names in line with the restored model.
		document.refreshNames();
	}
}
