/*
 * Undoable command that adds the connection to the document on activation and removes it on undo.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * Adds a connection to the model (and so to its two nodes); undo removes it again.
 */
public final class AddConnectionCommand extends AppMain {

	private final ModelDocument document;
	private final Connection connection;

	public AddConnectionCommand(ModelDocument document, Connection connection) {
		super(true);
		this.document = document;
		this.connection = connection;
	}

	@Override
	protected void onActivate() {
		document.addGroup(connection);
	}

	@Override
	protected void onUndo() {
		// Exactly reverses onActivate, so activation and undo can alternate.
		document.removeGroup(connection);
	}
}
