/*
 * Adds one AddMarkerEdit for every selected node that may have movable children, moving its
 * indicators to the next side. All the edits are returned as a single ChangeSet, or null when
 * there are none.
 */
package com.solrirel.editor;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;

/**
 * Key Q: turns the indicators of the selected nodes one side further clockwise (top, right,
 * bottom, left) and aligns them there; one undoable step.
 */
public class KeyQAction extends ContextAction {

	public KeyQAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		ChangeSet changes = new ChangeSet();
		for (ModelNode node : context.getSelectedNodes(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN)) {
			AlignmentPosition side = node.getIndicatorAlignment();
			// A node with no side yet gets TOP instead of a turn; the others get shiftRight of
			// their current side.
			changes.add(new AddMarkerEdit(node, side == null ? AlignmentPosition.TOP : side.shiftRight()));
		}
		// Null instead of an empty set when no selected node qualifies.
		return changes.isEmpty() ? null : changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Enabled by the options' indicatorsAvailable flag rather than by the selection itself.
		return options.indicatorsAvailable;
	}
}
