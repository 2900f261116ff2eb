/*
 * Undoable command that removes the connection from the document on activation and adds it back on
 * undo.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * Removes a connection from the model; undo adds it again. The counterpart of
 * {@link AddConnectionCommand}, as {@link ItemTransferAction} is of {@link VariableAction}.
 */
public final class ConflictItem extends AppMain {

	private final ModelDocument document;
	private final Connection connection;

	public ConflictItem(ModelDocument document, Connection connection) {
		super(true);
		this.document = document;
		this.connection = connection;
	}

	@Override
	protected void onActivate() {
		// The inverse of AddConnectionCommand.onActivate.
		document.removeGroup(connection);
	}

	@Override
	protected void onUndo() {
		document.addGroup(connection);
	}
}
