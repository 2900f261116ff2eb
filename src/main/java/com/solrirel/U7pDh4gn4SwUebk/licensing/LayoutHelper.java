/*
 * Computes a centred row or column of child positions on one side of an owner node. Callers apply
 * the positions themselves.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.util.List;
import java.util.Map;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.Point;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Places the children of a node (indicators, error terms) in a row along one side of it.
 */
public final class LayoutHelper {

	/** Space between the node and the row of its children. */
	public static final double DISTANCE = 60;

	/** Space between two children of the row. */
	public static final double GAP = 10;

	private LayoutHelper() {
	}

	/**
	 * Puts the top-left position of each node into positions: the nodes form a row (TOP, BOTTOM)
	 * or a column (LEFT, RIGHT) centred on the owner, in list order, DISTANCE away from its side.
	 */
	public static void placeNodes(ModelNode owner, AlignmentPosition side, Map<ModelNode, Point> positions,
			List<ModelNode> nodes) {
		boolean horizontal = side == AlignmentPosition.TOP || side == AlignmentPosition.BOTTOM;
		// Starting at -GAP leaves n−1 gaps for n nodes. For example, three nodes 40 wide give -10
		// + 3 × 50 = 140, which is 120 plus two gaps.
		double length = -GAP;
		for (ModelNode node : nodes) {
			length += (horizontal ? node.getWidth() : node.getHeight()) + GAP;
		}
		double centerX = owner.getX() + owner.getWidth() / 2;
		double centerY = owner.getY() + owner.getHeight() / 2;
		// The row starts half its length before the owner's centre. For example, an owner at x 100
		// with width 200 and a length of 140 gives an offset of 130.
		double offset = (horizontal ? centerX : centerY) - length / 2;
		for (ModelNode node : nodes) {
			double x;
			double y;
			switch (side) {
			case TOP:
				x = offset;
				// The child's bottom edge sits DISTANCE above the owner's top.
				y = owner.getY() - DISTANCE - node.getHeight();
				break;
			case BOTTOM:
				x = offset;
				y = owner.getY() + owner.getHeight() + DISTANCE;
				break;
			case LEFT:
				x = owner.getX() - DISTANCE - node.getWidth();
				y = offset;
				break;
			// Covers RIGHT and any side not matched above.
			default:
				x = owner.getX() + owner.getWidth() + DISTANCE;
				y = offset;
				break;
			}
			positions.put(node, new Point(x, y));
			// Advances by the node's extent plus GAP, mirroring the length sum above.
			offset += (horizontal ? node.getWidth() : node.getHeight()) + GAP;
		}
	}
}
