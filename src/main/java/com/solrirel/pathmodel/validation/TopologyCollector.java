/*
 * Collects the ModelNodes of one element type reachable from a start node, walking depth-first
 * through link endpoints, dongle link endpoints and the links on each link's label anchor. Visited
 * and matched nodes persist in the instance across calls.
 */
package com.solrirel.pathmodel.validation;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;

class TopologyCollector {

	private ModelElementType targetType;

	public TopologyCollector(ModelElementType targetType) {
		this.targetType = targetType;
	}

	private List<ModelNode> visited = new ArrayList<>();
	private List<ModelNode> matches = new ArrayList<>();

	/**
	 * Returns the instance's own list, so later calls append to it.
	 */
	public List<ModelNode> collectByType(ModelNode t) {
		visit(t);
		return matches;
	}

	private void visit(ModelNode t) {
		// Stops at nodes already seen, which keeps cyclic links from recursing forever.
		if (visited.contains(t) || matches.contains(t))
			return;
		visited.add(t);
		if (t.getModelType() == targetType)
			matches.add(t);

		// check the linked node of dongle
		if (t.getModelType() == ModelElementType.DONGLE) {
			visit(t.getDongleLink().getSource());
			visit(t.getDongleLink().getTarget());
		}

		// both ends of every link, and of the links on each link's parent
		t.getLinks().forEach(connection -> {
			visit(connection.getSource());
			visit(connection.getTarget());
			connection.getLabelAnchor().getLinks().forEach(nested -> {
				visit(nested.getSource());
				visit(nested.getTarget());
			});
		});
	}

}
