/*
 * Mouse handler that, while a node's edge is dragged, changes the node's margin and indicator
 * alignment to follow the pointer. Each drag event undoes the previous preview change set and
 * activates a fresh one, so every preview is computed against the original state. On release the
 * preview is undone and a new change set for the final pointer is executed through the editor's
 * command stack as one undoable step. The margin and alignment read at construction serve as
 * fallbacks when the pointer is near the node's corner.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import static java.lang.Math.abs;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.MouseInteractionHandler;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

class NodeResizeTool implements MouseInteractionHandler {

	private ModelNode owner = null;
	private int margin;
	private AlignmentPosition defaultAlignment;
	/** The change shown while dragging; undone before the next one, so each starts from the original. */
	private ChangeSet preview;

	public NodeResizeTool(ModelNode owner) {
		super();
		this.owner = owner;
		this.margin = owner.getMargin();
		this.defaultAlignment = owner.getIndicatorAlignment();
	}

	@Override
	public void onDrag(EditorContext editor, MouseEvent e, Point2D mousemodel) {
		undoPreview();
		preview = buildResizeAction(e);
		preview.activate();
	}

	private void undoPreview() {
		if (preview != null) {
			preview.undo();
			preview = null;
		}
	}

	/**
	 * Picks the side from the pointer's offset to the bounds' top-left corner: within 10 on both
	 * axes keeps the starting alignment, otherwise the larger offset decides the axis and its sign
	 * the side. With the corner at (100, 50) and the pointer at (160, 55), xdist 60 beats ydist 5
	 * and the result is RIGHT.
	 */
	private AlignmentPosition closestSide(MouseEvent e) {
		double xtl = owner.getBounds().getX(), ytl = owner.getBounds().getY();

		double xdist = abs(xtl - e.getX());
		double ydist = abs(ytl - e.getY());
		if (xdist < 10 && ydist < 10) {
			return defaultAlignment;
		} else if (xdist > ydist) {
			if (e.getX() > xtl)
				return AlignmentPosition.RIGHT;
			else
				return AlignmentPosition.LEFT;
		} else {
			if (e.getY() > ytl)
				return AlignmentPosition.BOTTOM;
			else
				return AlignmentPosition.TOP;
		}
	}

	/**
	 * Uses the larger of the two offsets as the new margin; 10 or less keeps the starting margin.
	 * For the pointer at (160, 55) above this gives 60.
	 */
	private int distanceToEdge(MouseEvent e) {
		double xtl = owner.getBounds().getX(), ytl = owner.getBounds().getY();
		double xdist = abs(xtl - e.getX());
		double ydist = abs(ytl - e.getY());

		double p = abs(xdist) > abs(ydist) ? xdist : ydist;
		if (p > 10)
			return (int) p;
		else
			return margin;
	}

	/**
	 * Bundles margin, alignment and a marker edit for the chosen side, plus the group the editor's
	 * behavior finds for the owning document when there is one.
	 */
	private ChangeSet buildResizeAction(MouseEvent e) {
		ChangeSet changeSet = new ChangeSet();
		changeSet.add(PropertyBinding.bindMargin(owner, distanceToEdge(e)));
		changeSet.add(PropertyBinding.bindIndicatorAlignment(owner, closestSide(e)));
		changeSet.add(new AddMarkerEdit(owner, closestSide(e)));
		ModelDocument doc = owner.getParent();
		doc.getEditorType().behavior().findGroupById(doc).ifPresent(changeSet::add);
		return changeSet;
	}

	@Override
	public void onPress(EditorContext editor, MouseEvent e, Point2D mousemodel) {
	}

	@Override
	public void onRelease(EditorContext editor, MouseEvent dragEvent) {
		// the recorded change starts from the original state, so undo restores it
		undoPreview();
		editor.commands().execute(buildResizeAction(dragEvent));
	}

}
