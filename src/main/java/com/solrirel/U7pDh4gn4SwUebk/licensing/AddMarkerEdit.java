/*
 * Moves a node's movable children into a row or column on one side of the node, then moves each
 * child's own movable children beside it. Every moved node's previous bounds and the node's
 * previous alignment side are recorded during activation, and undo restores them.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.Point;
import com.solrirel.U7pDh4gn4SwUebk.model.Bounds2;
import com.solrirel.app.util.NodeOrdering;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Aligns the movable children of a node (its indicators, error terms or independent variables) on
 * one side of it, in the node's indicator order. Undo puts back the side and the old positions.
 */
public class AddMarkerEdit extends ToggleAction {

	private final ModelNode node;
	private final AlignmentPosition side;
	/**
	 * Read at activation rather than construction, so undo restores the side that was in effect
	 * when the edit ran.
	 */
	private AlignmentPosition oldSide;
	/**
	 * Holds the pre-move bounds of every moved node. place also uses it as its set of
	 * already-placed nodes.
	 */
	private final Map<ModelNode, Bounds2> oldBounds = new HashMap<>();

	/**
	 * Aligns the children on the side the node already has.
	 */
	public AddMarkerEdit(ModelNode node) {
		this(node, null);
	}

	public AddMarkerEdit(ModelNode node, AlignmentPosition side) {
		super(false);
		this.node = node;
		this.side = side;
	}

	@Override
	protected void onActivate() {
		oldSide = node.getIndicatorAlignment();
		// An explicit side wins, then the node's current side, then TOP.
		AlignmentPosition newSide = side != null ? side : oldSide != null ? oldSide : AlignmentPosition.TOP;
		node.setIndicatorAlignment(newSide);
		// Cleared so a repeated activation records the bounds as they are at that moment.
		oldBounds.clear();
		// Children are sorted against the old side, so their order along it carries over to the
		// new side.
		place(node, newSide, children(node, oldSide));
	}

	/**
	 * Places the children along the owner's side, then each child's own movable children (an
	 * indicator's error terms) beside it, on the same side, away from the owner.
	 */
	private void place(ModelNode owner, AlignmentPosition newSide, List<ModelNode> children) {
		// Bounds are recorded before any move, so undo can restore every node this level places.
		children.forEach(child -> oldBounds.put(child, child.getBounds()));
		Map<ModelNode, Point> positions = new HashMap<>();
		LayoutHelper.placeNodes(owner, newSide, positions, children);
		// Only the position changes, and sizes are kept.
		positions.forEach((child, p) -> child.setBounds(child.getBounds().withPosition(p.getX(), p.getY())));
		// Recursion excludes the root node and nodes already recorded. A child's neighbours
		// include its owner, so without this filter nodes would be placed again and the recursion
		// would not end.
		children.forEach(child -> place(child, newSide, children(child, newSide).stream()
				.filter(grandchild -> grandchild != node && !oldBounds.containsKey(grandchild)).collect(Collectors.toList())));
	}

	@Override
	protected void onUndo() {
		// Restores every recorded node's bounds, then the node's previous side, which may be null.
		oldBounds.forEach(ModelNode::setBounds);
		node.setIndicatorAlignment(oldSide);
	}

	/**
	 * The neighbours that move with this node, sorted as the node's indicator order says (else as
	 * they stand along the old side).
	 */
	private static List<ModelNode> children(ModelNode node, AlignmentPosition oldSide) {
		// An empty list when the model type has no movable-children characteristic.
		return node.getModelType().getCharacteristicOfMovableChildren()
				.map(characteristic -> NodeOrdering.arrangeNodes(node.neighboursWith(true, characteristic).stream()
						.filter(child -> child != node).collect(Collectors.toList()), node.getIndicatorSortOrder(), oldSide))
				.orElse(List.of());
	}
}
