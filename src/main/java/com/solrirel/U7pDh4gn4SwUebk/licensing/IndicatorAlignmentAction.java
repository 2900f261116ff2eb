/*
 * Builds an undoable action that flips the direction of a correlation connection when its two ends
 * sit in a particular position relative to each other. create hands out the action only for the
 * two supported connection types. onActivate reverses the connection only when the check in
 * isAligned passes and records that in applied. onUndo then repeats the same reversal only in that
 * case.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.solrirel.license4.Assertions;

public final class IndicatorAlignmentAction extends ToggleAction {
	/**
	 * Only these two correlation types get an action; create returns an empty Optional for any
	 * other type.
	 */
	private static Set<com.solrirel.api.model.ModelElementType> supportedTypes = Set.of(com.solrirel.api.model.ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM, com.solrirel.api.model.ModelElementType.CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV);
	private final com.solrirel.U7pDh4gn4SwUebk.model.Connection connection;
	private final com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument editor;
	private boolean applied;

	//Private to prevent direct construction, use the static factory method create instead.
	private IndicatorAlignmentAction(com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument editor, com.solrirel.U7pDh4gn4SwUebk.model.Connection connection) {
		// Marks the action as structural for the ToggleAction base.
		super(true);
		Assertions.assertNotNull(connection);
		this.editor = editor;
		this.connection = connection;
	}

	@Override
	protected void onActivate() {
		// The group is removed before the reversal and added back after it, so the editor never
		// holds the group while the connection changes direction.
		if (isAligned()) {
			editor.removeGroup(connection);
			connection.reverse();
			editor.addGroup(connection);
			applied = true;
		} else {
			applied = false;
		}
	}

	@Override
	protected void onUndo() {
		// Reversing a second time restores the original direction; without the applied check, undo
		// would reverse a connection that was never flipped.
		if (applied) {
			editor.removeGroup(connection);
			connection.reverse();
			editor.addGroup(connection);
		}
	}

	private boolean isAligned() {
		List sourceNeighbours = connection.getSource().neighbourList(true);
		List targetNeighbours = connection.getTarget().neighbourList(true);
		// Applies only when each end has exactly one neighbour and both neighbours share the same
		// alignment. For example, with LEFT, a source y of 200 and a target y of 100 return true,
		// so the connection is reversed.
		if (sourceNeighbours.size() == 1 && targetNeighbours.size() == 1) {
			com.solrirel.api.model.AlignmentPosition indicatorAlignment = ((com.solrirel.U7pDh4gn4SwUebk.model.ModelNode) sourceNeighbours.get(0)).getIndicatorAlignment();
			if (indicatorAlignment == ((com.solrirel.U7pDh4gn4SwUebk.model.ModelNode) targetNeighbours.get(0)).getIndicatorAlignment()) {
				double sourceY = connection.getSource().getY();
				double targetY = connection.getTarget().getY();
				double sourceX = connection.getSource().getX();
				double targetX = connection.getTarget().getX();
				switch (indicatorAlignment) {
					case LEFT:
						return sourceY > targetY;
					case TOP:
						return sourceX < targetX;
					case RIGHT:
						return sourceY < targetY;
					case BOTTOM:
						return sourceX > targetX;
					default:
						// Any other alignment value leaves the connection unchanged.
						return false;
				}
			}
		}

		return false;
	}

	/**
	 * Returns an {@link java.util.Optional Optional} of this action. In case the connection is a
	 * relevant correlation this is an Optional of a ToggleAction otherwise an empty Optional.
	 * @param document the edited document
	 * @param connection the connection
	 */
	public static Optional<ToggleAction> create(com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument document,
											com.solrirel.U7pDh4gn4SwUebk.model.Connection connection) {
		if (!supportedTypes.contains(connection.getModelType()))
			return Optional.empty();
		return Optional.of(new IndicatorAlignmentAction(document, connection));
	}
}
