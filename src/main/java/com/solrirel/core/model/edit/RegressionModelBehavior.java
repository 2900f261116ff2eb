/*
 * Supplies the editor behavior for a regression model: which text each node type shows, how a
 * deletion spreads to linked elements, and what a drag-and-drop creates. A drop on an empty
 * document builds the dependent variable with its intercept, a drop on a dependent variable adds
 * one independent variable per dropped name, and a drop of one name on an independent variable
 * renames it. Each creation returns a ChangeSet whose steps are added in order: nodes, then
 * connections, then marker and type-restriction edits. Deletion runs several passes over a
 * ModelVisitor that gathers nodes and connections.
 */
package com.solrirel.core.model.edit;

import com.solrirel.editor.model.connection.ConnectionFactory;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelQueries;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelRootPart;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PairBuilder;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.core.edit.RestrictTypesEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.ModelVisitor;
import com.solrirel.licensing8.ConflictGroups;
import com.solrirel.editor.conflict.ConflictFormatter;
import com.solrirel.licensing.actions.DragPayload;
import com.solrirel.licensing.actions.EditorTool;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.value.ObservableValue;

public class RegressionModelBehavior implements EditorBehavior {

	@Override
	public ModelElementType getDefaultType() {
		return null;
	}

	@Override
	public ObservableValue<String> primaryText(ModelNode node) {
		// Only the listed types expose their name; any other type gets null, so no primary text is
		// offered.
		switch (node.getModelType()) {
		case REGRESSION_DEPENDENT_VARIABLE:
		case REGRESSION_INDEPENDENT_VARIABLE:
		case POSTIT:
		case REGRESSION_INTERCEPT:
		case GAUSSIAN_COPULA:
			return node.nameProperty();
		default:
			return null;
		}
	}

	@Override
	public ObservableValue<String> secondaryText(ModelNode node) {
	    // Dependent variables are the only type with a second line, and it shows their comment.
	    switch (node.getModelType()) {
	        case REGRESSION_DEPENDENT_VARIABLE:
	            return node.commentProperty();
	        default:
	            return null;
	    }
	}

	@Override
	public boolean hasDecorations() {
		return true;
	}

	@Override
	public boolean hasCopula(ModelDocument document) {
		return false;
	}

	@Override
	public Optional<ToggleAction> findGroupById(ModelDocument document) {
		// The list is raw because it mixes the root part, nodes and pair objects; their order is
		// root, variables, mapped copula-connection pairs, then copula conflict pairs.
		List groups = new ArrayList<>();
		
		groups.add(new ModelRootPart(document));
		groups.addAll(ModelQueries.findNodes(document, ModelElementType.REGRESSION_DEPENDENT_VARIABLE,
				ModelElementType.REGRESSION_INDEPENDENT_VARIABLE));

		groups.addAll(PairBuilder.buildMappedPairs(document,
				ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
				ConflictFormatter::formatConflict));

		groups.addAll(PairBuilder.buildConflictPairs(document, ModelElementType.GAUSSIAN_COPULA));
		
		return Optional.of(new ChangeSet(groups));
	}

	@Override
	public void applyDelete(ModelDocument document, ModelVisitor visitor) {
		// First pass: a dependent variable brings in its neighbouring independent variables, and
		// each visited node has its links visited.
		visitor.forEachNode(n -> {
			if (n.getModelType() == ModelElementType.REGRESSION_DEPENDENT_VARIABLE) {
				n.neighbours(true, ModelElementType.REGRESSION_INDEPENDENT_VARIABLE).forEach(visitor::addNode);
			}
			n.getLinks().forEach(visitor::visitConnection);
		});

		// Second pass: a visited connection whose source or target is an independent variable or
		// an intercept adds that endpoint too.
		visitor.forEachConnection(l -> {
			if (l.getSource().getModelType() == ModelElementType.REGRESSION_INDEPENDENT_VARIABLE) {
				visitor.addNode(l.getSource());
			}
			if (l.getTarget().getModelType() == ModelElementType.REGRESSION_INDEPENDENT_VARIABLE) {
				visitor.addNode(l.getTarget());
			}
			if (l.getSource().getModelType() == ModelElementType.REGRESSION_INTERCEPT) {
				visitor.addNode(l.getSource());
			}
			if (l.getTarget().getModelType() == ModelElementType.REGRESSION_INTERCEPT) {
				visitor.addNode(l.getTarget());
			}
		});

		// The set drops connections reached from more than one parent and keeps discovery order;
		// collecting them first means the visitor is not changed during its own forEachConnection.
		LinkedHashSet<Connection> addedLinks = new LinkedHashSet<>();
		visitor.forEachConnection(connection -> collectDescendants(connection, addedLinks));
		addedLinks.forEach(visitor::visitConnection);

		// A copula is excluded once all its linked nodes are reachable or all its links are accepted
		for (ModelNode copula : document.getVariablesOfRole(ModelElementType.GAUSSIAN_COPULA)) {
			// Copulas are checked last, after every connection pass, so they see the full result
			// of the passes above.
			List<ModelNode> linked = ConflictGroups.conflictsOf(copula);
			ModelNode primary = ConflictGroups.primaryOf(copula);

			// Example: linked nodes A and B give hasAll only if canLink(primary, A) and
			// canLink(primary, B) are both true; an empty linked list makes allMatch true, so that
			// copula is always added.
			boolean hasAll = linked.stream().allMatch(modelNode -> visitor.canLink(primary, modelNode));
			boolean expansion = copula.getLinks().stream().allMatch(visitor::acceptsConnection);

			if (hasAll || expansion) {
				visitor.addNode(copula);
			}
		}
	}
	
	// Collects the connection and, recursively, all connections of its child node
	private static void collectDescendants(Connection link, java.util.LinkedHashSet<Connection> result) {
		// The link is added before its children, so parents come ahead of descendants in the set's
		// order.
		result.add(link);

		link.getLabelAnchor().getLinks().forEach(child -> collectDescendants(child, result));
	}

	@Override
	public ToggleAction createItem(ModelDocument document, ModelNode node, DragPayload payload) {
		// A dependent variable takes any number of dropped names, an independent one only a single
		// name; other types get null.
		switch (node.getModelType()) {
		case REGRESSION_DEPENDENT_VARIABLE:
			return buildDependentGroup(document, node, payload);
		case REGRESSION_INDEPENDENT_VARIABLE:
			return buildIndependentGroup(node, payload);
		default:
			return null;
		}
	}

	@Override
	public ToggleAction createLatentItem(ModelDocument document,
			String ignored, DragPayload payload, EditorTool tool) {
		
		// Returns null when a dependent variable already exists or the drop does not carry exactly
		// one name, so a document gets at most one dependent variable this way.
		if (!document.getVariablesWithCharacteristic(ModelCharacteristic.DEPENDENT).isEmpty()
				|| payload.getFiles().size() != 1) {
			return null;
		}

		List<ModelNode> nodesToAdd = new ArrayList<>();
		List<Connection> connectionsToAdd = new ArrayList<>();
		String variableName = payload.getFiles().get(0);

		// The dependent variable and its intercept are both placed at the drop position.
		ModelNode dependVar = ConnectionFactory.createNode(ModelElementType.REGRESSION_DEPENDENT_VARIABLE, document, variableName, payload.getPosition());
		dependVar.setStyleName(variableName);
		dependVar.setIndicatorAlignment(AlignmentPosition.TOP);
		nodesToAdd.add(dependVar);

		ModelNode intercept = ConnectionFactory.createNode(ModelElementType.REGRESSION_INTERCEPT, document, "Intercept", payload.getPosition());
		nodesToAdd.add(intercept);
		// The intercept is the source and the dependent variable the target.
		connectionsToAdd.add(ConnectionFactory.createConnection(intercept, dependVar, document));

		ChangeSet group = new ChangeSet(true);

		nodesToAdd.forEach(node -> group.add(new VariableAction(document, node)));
		connectionsToAdd.forEach(conn -> group.add(new AddConnectionCommand(document, conn)));
		group.add(new AddMarkerEdit(dependVar)); 
		// Limits the dependent variable to intercept-typed elements, as buildDependentGroup also
		// does.
		group.add(new RestrictTypesEdit(dependVar, Set.of(ModelElementType.REGRESSION_INTERCEPT)));

		return group;
	}

	@Override
	public boolean canConnect(ModelNode source, ModelNode target, EditorTool tool) {
		return false;
	}

	@Override
	public boolean acceptsNames(ModelNode node, List<String> variableNames) {
		// Mirrors createItem: a dependent variable accepts any list, an independent one exactly
		// one name.
		switch (node.getModelType()) {
		case REGRESSION_DEPENDENT_VARIABLE:
			return true;
		case REGRESSION_INDEPENDENT_VARIABLE:
			return variableNames.size() == 1;
		default:
			return false;
		}
	}

	private ToggleAction buildDependentGroup(ModelDocument document, ModelNode node, DragPayload payload) {
		List<ModelNode> newNodes = new ArrayList<>();
		List<Connection> newLinks = new ArrayList<>();

		// Example: dropping "x1" and "x2" on a dependent variable makes two independent nodes at
		// the drop position and two links, each from the new node to the dependent one.
		for (String variableName : payload.getFiles()) {
			ModelNode independentNode = ConnectionFactory.createNode(ModelElementType.REGRESSION_INDEPENDENT_VARIABLE, document, variableName, payload.getPosition());
			com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.InfoProvider.attach(node, independentNode);
			independentNode.setStyleName(variableName);
			newNodes.add(independentNode);
			newLinks.add(ConnectionFactory.createConnection(independentNode, node, document));
		}

		ChangeSet group = new ChangeSet(true);

		newNodes.forEach(n -> group.add(new VariableAction(document, n)));
		newLinks.forEach(l -> group.add(new AddConnectionCommand(document, l)));
		// Unlike a new dependent variable, whose marker is created without a position, this marker
		// is placed to the left.
		group.add(new AddMarkerEdit(node, AlignmentPosition.LEFT));
		group.add(new RestrictTypesEdit(node, Set.of(ModelElementType.REGRESSION_INTERCEPT)));

		return group;
	}

	private ToggleAction buildIndependentGroup(ModelNode node, DragPayload payload) {
		// More than one name is refused with null, matching acceptsNames.
		if (payload.getFiles().size() != 1) {
			return null;
		}

		String variableName = payload.getFiles().get(0);
		ChangeSet group = new ChangeSet(true);
		// The single dropped name is bound to the node's name, text and label alike.
		group.add(PropertyBinding.bindElementName(node, variableName));
		group.add(PropertyBinding.bindElementText(node, variableName));
		group.add(PropertyBinding.bindElementLabel(node, variableName));
		return group;
	}
}
