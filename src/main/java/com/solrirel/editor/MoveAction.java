/*
 * Builds one ChangeSet that gives new bounds to every node the context reports as moved, which
 * includes the nodes that move with the selection. It returns null when there are none.
 */
package com.solrirel.editor;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Bounds2;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.Direction;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;

/**
 * Moves the selected nodes, with the nodes that move with them (a construct's indicators, their
 * error terms), one step in a direction (keys W, A, S, D); one undoable step.
 */
public class MoveAction extends ContextAction {

	/** How far (in pixels) one key press moves. */
	public static final int STEP = 10;

	private final Direction direction;

	public MoveAction(EditorContext context, Direction direction) {
		super(context);
		this.direction = direction;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		ChangeSet changes = new ChangeSet();
		for (ModelNode node : context.movedNodes()) {
			Bounds2 bounds = node.getBounds();
			// The offset is the direction's dx and dy times STEP; e.g. dx = 1, dy = 0 moves a node
			// at (40, 60) to (50, 60).
			changes.add(PropertyBinding.bindElementValue(node,
					bounds.withPosition(bounds.getX() + direction.getDx() * STEP, bounds.getY() + direction.getDy() * STEP)));
		}
		return changes.isEmpty() ? null : changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Also enabled when only boxes are selected; movedNodes decides what actually moves.
		return options.nodesSelected.or(options.boxesSelected);
	}
}
