/*
 * Undoable command that flips a connection's direction. Activation and undo perform the same
 * reversal, since doing it twice restores the original.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;

/**
 * Turns a connection round (source and target swap, bendpoints follow), as switching the
 * measurement mode of a construct does with its indicator connections. Undo turns it back.
 */
public final class ConstructItem extends AppMain {

	private final Connection connection;

	public ConstructItem(Connection connection) {
		super(true);
		this.connection = connection;
	}

	@Override
	protected void onActivate() {
		reverse();
	}

	@Override
	protected void onUndo() {
		reverse();
	}

	/**
	 * The nodes keep the connection in their link sets whichever end they are, so the link sets
	 * stay as they are.
	 */
	private void reverse() {
		// Both activation and undo come here, so the reversal must be its own inverse.
		connection.reverse();
	}
}
