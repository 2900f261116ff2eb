/*
 * Sets one ShapeType on every selected node as a single ChangeSet; the shape also gives the action
 * its label and icon. Before reading the selection it runs the preAction given at construction, so
 * whatever that does comes before the changes are gathered.
 */
package com.solrirel.actions;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType.ShapeType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Draws the selected nodes with a shape (circle, rectangle, hexagon, octagon); one undoable step.
 */
public class ShapeAction extends ContextAction {

	private final ShapeType shape;

	private final Runnable preAction;

	public ShapeAction(EditorContext context, ShapeType shape, Runnable preAction) {
		super(context);
		this.shape = shape;
		this.preAction = preAction;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		// Runs even when no node is selected, in which case the result below is null.
		preAction.run();
		ChangeSet changes = new ChangeSet();
		for (ModelNode node : context.getSelectedNodes(null)) {
			changes.add(PropertyBinding.bindShape(node, shape));
		}
		// A null result records no undo step, which is the case when the selection holds no nodes.
		return changes.isEmpty() ? null : changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Enabled for selected boxes too, but execute only changes what getSelectedNodes returns.
		return options.nodesSelected.or(options.boxesSelected);
	}

	@Override
	public Icon getIcon() {
		return shape.getIcon();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return shape.getTranslationKey();
	}
}
