/*
 * Produces lists of removal commands for leftovers after structural edits, without executing them.
 * The callers' behaviours add these lists to their clean-up change sets.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * The clean-up steps the model behaviours share: what is left over after a construct or an
 * indicator was removed is removed as well.
 */
public final class ModelQueries {

	private ModelQueries() {
	}

	/**
	 * Removes the indicators of the given types that are no longer linked to anything.
	 */
	public static List<ToggleAction> findNodes(ModelDocument document, ModelElementType... indicatorTypes) {
		List<ToggleAction> actions = new ArrayList<>();
		document.getVariablesOfRole(indicatorTypes).stream()
				.filter(node -> node.getLinks().isEmpty())
				.forEach(node -> actions.add(new ItemTransferAction(document, node)));
		return actions;
	}

	/**
	 * Removes the measurement connections between constructs of the given type and indicators of
	 * the given types whose construct or indicator is no longer part of the model.
	 */
	public static List<ToggleAction> findLinkedNodes(ModelDocument document, ModelElementType constructType,
			ModelElementType... indicatorTypes) {
		List<ToggleAction> actions = new ArrayList<>();
		for (Connection connection : document.getGroups()) {
			ModelNode source = connection.getSource();
			ModelNode target = connection.getTarget();
			// A measurement connection may point either way between construct and indicator.
			boolean measurement = source.matchesModelType(constructType) && target.matchesModelType(indicatorTypes)
					|| target.matchesModelType(constructType) && source.matchesModelType(indicatorTypes);
			// A different parent means that end no longer belongs to this document.
			if (measurement && (source.getParent() != document || target.getParent() != document)) {
				actions.add(new ConflictItem(document, connection));
			}
		}
		return actions;
	}
}
