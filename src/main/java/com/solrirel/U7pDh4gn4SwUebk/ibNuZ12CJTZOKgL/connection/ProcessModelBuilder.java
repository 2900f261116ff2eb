/*
 * Supplies the connection-tool behaviour for a process model, in which quadratic effects are nodes
 * of the graph. Dropping file ids onto a latent or control variable creates one manifest variable
 * per id, each wired in a direction set by the variable's measurement type. Dropping a single id
 * onto a manifest variable rebinds that variable's name, text and label. Each edit is returned as
 * one ChangeSet whose commands add nodes first, then connections, then a marker and a selection
 * for the node concerned. The canConnect checks gate plain links and moderations, and applyDelete
 * widens a deletion to dependent manifest variables, anchored connections and quadratic effects.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import com.solrirel.editor.model.connection.ConnectionFactory;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelQueries;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelRootPart;
import com.solrirel.editor.licensing.NodeSelectionAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PairBuilder;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing8.ConflictGroups;
import com.solrirel.licensing8.QuadraticEffectConnectionRule;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.licensing.actions.DragPayload;
import com.solrirel.licensing.actions.EditorTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.value.ObservableValue;

/**
 * Implements the behavior of the connection tool when building the process model.
 * Here, moderation effects are considered as nodes in the graph.
 */
public class ProcessModelBuilder implements EditorBehavior {

	/**
	 * Each dropped id becomes a manifest variable at the drop position, attached to source through
	 * InfoProvider. A reflective source points to its new indicator; any other type reverses the
	 * link. For example, two ids dropped on a formative latent give two nodes and two connections,
	 * each running from an indicator into the latent.
	 */
	private ToggleAction buildMeasurementModel(ModelDocument model, ModelNode source, DragPayload payload) {
		List<ModelNode> changedNodes = new ArrayList<ModelNode>();
		List<Connection> changedConnections = new ArrayList<Connection>();
		
		for (String manifestId : payload.getFiles()) {
			ModelNode target = ConnectionFactory.createNode(ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, model, manifestId, payload.getPosition());
				
			InfoProvider.attach(source, target);
			target.setStyleName(manifestId);
			
			changedNodes.add(target);
			// The same value results on every pass, because source does not change inside the
			// loop.
			boolean reflective = source.getMeasurementModelType() == ModelType.REFLECTIVE;
			changedConnections.add(ConnectionFactory.createConnection(reflective ? source : target, reflective ? target : source, model));
		}
		ChangeSet dragAndDrop = new ChangeSet(true);
		
		changedNodes.forEach(node -> dragAndDrop.add(new VariableAction(model, node)));
		changedConnections.forEach(conn -> dragAndDrop.add(new AddConnectionCommand(model, conn)));

		dragAndDrop.add(new AddMarkerEdit(source));
		dragAndDrop.add(new NodeSelectionAction(source));
		
		return dragAndDrop;
	}
	
	/**
	 * acceptsNames applies the same single-file test to manifest variables, so this returns null
	 * only if a drop gets past that check.
	 */
	private ToggleAction buildManifestModel(ModelNode source, DragPayload payload) {
		//a single file dropped onto a manifest variable rebinds its properties
		if (payload.getFiles().size() != 1) 	return null;
		String fileName = payload.getFiles().get(0);
		
		ChangeSet changes = new ChangeSet(true);
		changes.add(PropertyBinding.bindElementName(source, fileName));
		changes.add(PropertyBinding.bindElementText(source, fileName));
		changes.add(PropertyBinding.bindElementLabel(source, fileName));
		return changes;
	}
	
	/**
	 * The moderator's parent document supplies both the fresh connection id and the theme for its
	 * style sheet. The style is created before the connection enters the change set.
	 */
	@Override
	public ToggleAction createConnectorItems(ModelNode moderator, Connection influence, EditorTool modelLabel) {
		ChangeSet moderatorChanges = new ChangeSet(true);
		// The new connection runs from the moderator to the anchor of the moderated influence.
		Connection newInfluence = new Connection(moderator.getParent().newUniqueId(), ModelElementType.CONNECTION_FOR_PROCESS_MODERATION, moderator, influence.getLabelAnchor());
		DefaultStyleFactory.getInstance().createStyleSheet(moderator.getParent().getThemeType(), newInfluence, true, true);
		moderatorChanges.add(new AddConnectionCommand(moderator.getParent(), newInfluence));
		return moderatorChanges;
	}

	/**
	 * The Optional is never empty. The root part comes first, followed by measurement-model
	 * changes, manifest nodes, latent-to-manifest links, labelled quadratic-effect connection
	 * pairs and quadratic-effect conflict pairs, all in that order.
	 */
	@Override
	public Optional<ToggleAction> findGroupById(ModelDocument model) {
		List<ToggleAction> defaultModel = new ArrayList<ToggleAction>();
		defaultModel.add(new ModelRootPart(model));
		defaultModel.addAll(MeasurementModelUtil.collectModelChanges(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE));
		defaultModel.addAll(ModelQueries.findNodes(model, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE));
		defaultModel.addAll(ModelQueries.findLinkedNodes(model, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE));
		defaultModel.addAll(PairBuilder.buildMappedPairs(model, ModelElementType.CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, QuadraticEffectConnectionRule::formatConnectionLabel));
		defaultModel.addAll(PairBuilder.buildConflictPairs(model, ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT));
		return Optional.of(new ChangeSet(defaultModel));
	}
	
	/**
	 * Adds the connection, then follows every connection that refers to it (ends at its dongle)
	 * in depth-first order. The set keeps the order in which they were first found.
	 */
	private static void collectConnectedVariables(Connection currentConnection, LinkedHashSet<Connection> found) {
			found.add(currentConnection);
			currentConnection.getLabelAnchor().getLinks().forEach(neighbourConnection -> collectConnectedVariables(neighbourConnection, found));
	}

	/**
	 * Deletion is widened in three passes over the visitor: manifest variables of latent nodes,
	 * then connections reachable through label anchors, then quadratic effects whose removal
	 * follows from the current selection.
	 */
	@Override
	public void applyDelete(ModelDocument model, ModelVisitor visitor) {
		//add all manifest variables of a latent variable - even if there is no selected connection
		visitor.forEachNode(node -> {
			if (node.getModelType() == ModelElementType.PROCESS_MODEL_LATENT_VARIABLE) {
				node.neighbours(true, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE).forEach(visitor::addNode);
			}
			node.getLinks().forEach(visitor::visitConnection);
		});

		//add manifest variables at either end of each connection
		visitor.forEachConnection(link -> {
			if (link.getSource().getModelType() == ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE) visitor.addNode(link.getSource());
			if (link.getTarget().getModelType() == ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE) visitor.addNode(link.getTarget());
		});
		// Because the set is linked, a connection reached from several starting connections is
		// visited once, in the order it was first found. The whole set is built before any entry
		// goes to visitConnection.
		LinkedHashSet<Connection> toVisit = new LinkedHashSet<>();
		//collect the connections reachable by continuing the search from each connection's target
		visitor.forEachConnection(connection -> collectConnectedVariables(connection, toVisit));
		toVisit.forEach(visitor::visitConnection);
		
		//select a quadratic effect with its links if all its conflict partners pair with its primary node
		//or if all of its links are accepted
		for (ModelNode moderator : model.getVariablesOfRole(ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT)) {
			List<ModelNode> parts = ConflictGroups.conflictsOf(moderator);
			ModelNode primary = ConflictGroups.primaryOf(moderator);
			// allMatch is true on an empty stream, so a quadratic effect with no conflict partners
			// is always selected.
			boolean innocent = parts.stream().allMatch(another -> visitor.canLink(primary, another));
			// This is also true when the moderator has no links at all.
			boolean selectTotalModerator = moderator.getLinks().stream().allMatch(visitor::acceptsConnection);
			
			if (innocent || selectTotalModerator) {
				visitor.addNode(moderator);
				moderator.getLinks().forEach(connection -> {
					if (ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE == connection.getSource().getModelType())
						visitor.addNode(connection.getSource());
					if (ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE == connection.getTarget().getModelType())
						visitor.addNode(connection.getTarget());
					visitor.visitConnection(connection);
				});
			}
		}
	}
	
	/**
	 * Latent variables are the default element type for this behaviour.
	 */
	@Override
	public ModelElementType getDefaultType() {
		return ModelElementType.PROCESS_MODEL_LATENT_VARIABLE;
	}

	/**
	 * Control and latent variables share the measurement-model path. Any other node type returns
	 * null, so no edit is made.
	 */
	@Override
	public ToggleAction createItem(ModelDocument model, ModelNode source, DragPayload payload) {
		switch (source.getModelType()) {
			case PROCESS_MODEL_CONTROL_VARIABLE :
			case PROCESS_MODEL_LATENT_VARIABLE : return buildMeasurementModel(model, source, payload);
			case PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE : return buildManifestModel(source, payload);
			default: return null;
		}
	}

	/**
	 * The control-variables tool creates a control variable and links it to each latent variable
	 * that already has an incoming latent connection. Any other tool creates a plain latent
	 * variable. For example, with latent A linked to latent B, a new control variable C gets the
	 * single link C to B.
	 */
	@Override
	public ToggleAction createLatentItem(ModelDocument model, String name, DragPayload payload, EditorTool tool) {
		List<ModelNode> changedNodes = new ArrayList<ModelNode>();
		List<Connection> changedConnections = new ArrayList<Connection>();
		ModelNode latent;
		if (tool == EditorTool.PROCESS_CONTROL_VARIABLES) {
			latent = ConnectionFactory.createNode(ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE, model, name, payload.getPosition());
			// Control variables are only ever created here as reflective, so their dropped
			// indicators always point away from them.
			latent.setMeasurementModelType(ModelType.REFLECTIVE); //indicators of control variables are always reflective
			Collection<ModelNode> endogenousVariables = model.getVariablesOfRole(ModelElementType.PROCESS_MODEL_LATENT_VARIABLE);
			endogenousVariables.stream().filter(eta -> eta.countIncomingOfType(true, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE) > 0)
					.map(eta -> ConnectionFactory.createConnection(latent, eta, model))
					.forEach(changedConnections::add);
		} else {
			latent = ConnectionFactory.createNode(ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, model, name, payload.getPosition());
			// Both branches set the type to reflective, so the check further down always directs
			// links from the latent to each indicator.
			latent.setMeasurementModelType(ModelType.REFLECTIVE);
		}
		changedNodes.add(latent);
	
		for (String manifestId : payload.getFiles()) {
			// Unlike buildMeasurementModel, indicators here are created without the payload
			// position.
			ModelNode target = ConnectionFactory.createNode(ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, model, manifestId);
			target.setStyleName(manifestId);
			changedNodes.add(target);
			boolean reflective = latent.getMeasurementModelType() == ModelType.REFLECTIVE;
			changedConnections.add(ConnectionFactory.createConnection(reflective ? latent : target, reflective ? target : latent, model));
		}

		ChangeSet dragAndDrop = new ChangeSet(true);
		
		changedNodes.forEach(node -> dragAndDrop.add(new VariableAction(model, node)));
		changedConnections.forEach(conn -> dragAndDrop.add(new AddConnectionCommand(model, conn)));

		dragAndDrop.add(new AddMarkerEdit(latent));
		dragAndDrop.add(new NodeSelectionAction(latent));
		
		return dragAndDrop;
	}
	
	
	/**
	 * Only a latent variable can moderate, and only a latent-to-latent or moderation edge can be
	 * moderated. Because moderation edges qualify, a moderation can itself be moderated through
	 * its label anchor.
	 */
	@Override
	public boolean canConnectToLatent(ModelNode moderator, Connection selectedEdge, EditorTool modelTypes) {
		if (moderator.getModelType() != ModelElementType.PROCESS_MODEL_LATENT_VARIABLE) return false;
		
		if (!Set.of(ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV, ModelElementType.CONNECTION_FOR_PROCESS_MODERATION).contains(selectedEdge.getModelType()) )
			return false;
		
		// A moderator already linked to the edge's anchor would duplicate an existing moderation.
		if (moderator.hasLinkWith(true, selectedEdge.getLabelAnchor())) return false;
		//a variable cannot moderate a connection it is an end of
		if (selectedEdge.getSource() == moderator || selectedEdge.getTarget() == moderator) return false;
		
		return true;
	}
	
	/**
	 * Post-its, manifest variables and quadratic effects are rejected at either end. Self-links
	 * and already linked pairs are rejected too. Control variables cannot be targets, and they may
	 * only point to endogenous latents, meaning latents with at least one incoming latent link.
	 */
	@Override
	public boolean canConnect(ModelNode source, ModelNode destination, EditorTool modelLabel) {
		// These flags are computed before the type checks, but they are only used after those
		// checks pass.
		boolean destinationIsEndogenous = ModelElementType.PROCESS_MODEL_LATENT_VARIABLE == destination.getModelType() && destination.countIncomingOfType(true, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE) > 0;
		boolean isExogenousLV = ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE == source.getModelType();
		boolean isExogenous = ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE == destination.getModelType();
		if (source.getModelType() == ModelElementType.POSTIT || destination.getModelType() == ModelElementType.POSTIT) return false;
		if (source.getModelType() == ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE || destination.getModelType() == ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE) return false;
		
		if (source.equals(destination)) return false;
		if (source.hasLinkWith(true, destination)) return false;

		// For example, a control variable linked to a latent with no latent predecessors is
		// refused.
		if (isExogenousLV && !destinationIsEndogenous) return false;
		
		if (isExogenous) return false;
		
		if (List.of(ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT).contains(source.getModelType()) || List.of(ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT).contains(destination.getModelType()))
			return false;
		return true;
	}
	
	/**
	 * Control and latent variables accept any number of ids, including none. A manifest variable
	 * accepts exactly one id, matching buildManifestModel.
	 */
	@Override
	public boolean acceptsNames(ModelNode target, List<String> fileIds) {
		switch (target.getModelType()) {
			case PROCESS_MODEL_CONTROL_VARIABLE :
			case PROCESS_MODEL_LATENT_VARIABLE : return true;
			case PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE : return fileIds.size() == 1;
			default: return false;
		}
	}
	
	/**
	 * Latent and control variables return null here, so they get no primary text from this
	 * behaviour.
	 */
	@Override
	public ObservableValue<String> primaryText(ModelNode node) {
		switch (node.getModelType()) {
			case PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE :
			case POSTIT :
			case PROCESS_MODEL_QUADRATIC_EFFECT:
				return node.nameProperty();
			default: return null;
		}
	}
	/**
	 * A latent variable shows its comment as secondary text. Every other type returns null.
	 */
	@Override
	public ObservableValue<String> secondaryText(ModelNode node) {
		switch (node.getModelType()) {
			case PROCESS_MODEL_LATENT_VARIABLE :
				return node.commentProperty();
			default: return null;
		}
	}
	
	/**
	 * Every document is accepted as a valid model.
	 */
	@Override
	 public boolean isValidModel(ModelDocument target) { return true; }

	@Override
	public boolean hasDecorations() { return false; }
}
