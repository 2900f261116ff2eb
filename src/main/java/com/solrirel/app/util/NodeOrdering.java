/*
 * A static helper that picks a comparator from the sort order and the construct's side, then
 * returns the nodes sorted into a new list.
 */
package com.solrirel.app.util;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * The order of the indicators of a construct: by caption when the construct sorts them
 * alphabetically, else as they stand along its indicator side (left to right above and below it,
 * top to bottom beside it).
 */
public final class NodeOrdering {

	private NodeOrdering() {
	}

	/**
	 * @return A new sorted list; the given one is left as it is.
	 */
	public static List<ModelNode> arrangeNodes(List<ModelNode> nodes, IndicatorSortOrder order, AlignmentPosition side) {
		Comparator<ModelNode> comparator;
		if (order == IndicatorSortOrder.ALPHABETICALLY) {
			comparator = Comparator.comparing(ModelNode::getCaption, Comparator.nullsFirst(String::compareToIgnoreCase));
		} else if (side == AlignmentPosition.LEFT || side == AlignmentPosition.RIGHT) {
			comparator = Comparator.comparingDouble(ModelNode::getY);
		} else {
			comparator = Comparator.comparingDouble(ModelNode::getX);
		}
		// Stream sorting is stable, so nodes with equal keys keep their input order.
		return nodes.stream().sorted(comparator).collect(Collectors.toList());
	}
}
