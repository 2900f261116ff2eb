/*
 * Aligns the selected editor nodes to one side of their common extent and returns the moves as one
 * ChangeSet. TOP and LEFT use the minimum y or x. RIGHT and BOTTOM use the maximum right or bottom
 * edge and subtract each node's own size. moveTo turns each move into a ToggleAction that changes
 * position only, and the action is enabled by the options' canMatchWidth value.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Bounds2;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.Alignment;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Aligns the selected nodes on one side: top edges on the topmost top edge, left edges on the
 * leftmost, right edges on the rightmost, bottom edges on the lowest; one undoable step.
 */
public class ReportMenuEntry extends ContextAction {

	private final Alignment alignment;

	public ReportMenuEntry(EditorContext context, Alignment alignment) {
		super(context);
		this.alignment = alignment;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		List<ModelNode> nodes = context.getSelectedNodes(null);
		// Fewer than two nodes leave nothing to align. This guard also ensures the min and max
		// streams below are non-empty before getAsDouble is called.
		if (nodes.size() < 2) {
			return null;
		}
		ChangeSet changes = new ChangeSet();
		// An alignment value not handled here leaves the change set empty.
		switch (alignment) {
			case TOP: {
				// For example, nodes at y 10 and y 40 both end at y 10, and their x stays the
				// same.
				double top = nodes.stream().mapToDouble(ModelNode::getY).min().getAsDouble();
				nodes.forEach(n -> changes.add(moveTo(n, n.getX(), top)));
				break;
			}
			case LEFT: {
				double left = nodes.stream().mapToDouble(ModelNode::getX).min().getAsDouble();
				nodes.forEach(n -> changes.add(moveTo(n, left, n.getY())));
				break;
			}
			case RIGHT: {
				// For example, A (x 0, width 50) and B (x 100, width 20) give right = 120, so A
				// moves to x 70 and B stays at x 100.
				double right = nodes.stream().mapToDouble(n -> n.getX() + n.getWidth()).max().getAsDouble();
				nodes.forEach(n -> changes.add(moveTo(n, right - n.getWidth(), n.getY())));
				break;
			}
			case BOTTOM: {
				// Each node's top becomes the common bottom minus its own height, so nodes of
				// different heights line up along their lower edges.
				double bottom = nodes.stream().mapToDouble(n -> n.getY() + n.getHeight()).max().getAsDouble();
				nodes.forEach(n -> changes.add(moveTo(n, n.getX(), bottom - n.getHeight())));
				break;
			}
		}
		return changes;
	}

	private static ToggleAction moveTo(ModelNode node, double x, double y) {
		Bounds2 bounds = node.getBounds();
		// withPosition keeps the node's width and height, so only the position changes.
		return PropertyBinding.bindElementValue(node, bounds.withPosition(x, y));
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Enablement follows the options' canMatchWidth value.
		return options.canMatchWidth;
	}

	@Override
	public Icon getIcon() {
		return alignment.getIcon();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return alignment.getTranslationKey();
	}
}
