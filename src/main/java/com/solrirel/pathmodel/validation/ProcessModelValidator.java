/*
 * Checks a process model by running a fixed sequence of checks, most inherited from
 * PathModelValidator2 and three defined here, on the model held by the base class. The local
 * checks hide offending connections or latent variables with setVisible(false) and attach a
 * translated label saying why. markCycleConnections relies on the recursive reaches search, and
 * flagIncoherentLatents on a LatentReach walk. The static role arrays group element types so that
 * several checks can share them.
 */
package com.solrirel.pathmodel.validation;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.licensing9.Translation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ProcessModelValidator extends PathModelValidator2 {

	@Override
	protected void checkDocument(ModelDocument modelDocument) {
		checkMinimumVariables(2, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE);
		checkCategoricalIndicators(manifestTypes);
		checkNoDataVariables(ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE);
		checkUniqueModelNames(controlLatentTypes);
		checkUniqueModelNames(
				ModelElementType.PROCESS_MODEL_LATENT_VARIABLE,
				ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE);
		checkUniqueReportNames(
				ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE,
				ModelElementType.PROCESS_MODEL_LATENT_VARIABLE,
				ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT);
		checkDuplicateConnections(controlLatentTypes, manifestTypes);
		checkModelComplete();
		checkCycles();
		checkIndicatorsConnected(manifestTypes, controlLatentTypes);
		flagIncoherentLatents();
		checkLatentHasIndicators(
				new ModelElementType[]{
						ModelElementType.PROCESS_MODEL_LATENT_VARIABLE, ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE},
				manifestTypes);
		checkLatentHasIndicators(
				new ModelElementType[]{ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE}, manifestTypes);
		checkConflictingConnections();
		flagControlVariableEdges();
		checkScaleTypesUniform(manifestTypes, controlLatentTypes);
		checkInteractionEffects();
		markCycleConnections();
	}

	// Invalidates connections whose target can reach their source, and moderations that moderate their own source's connection.
	private void markCycleConnections() {
		// Reachability is judged on the model before this step, so invalidating one connection
		// does not change it for the connections checked after it.
		List<Connection> cyclic = model.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV).stream()
				.filter(connection -> reaches(connection.getTarget(), connection.getSource(), new HashSet<>()))
				.collect(Collectors.toList());
		cyclic.forEach(connection -> {
			connection.setVisible(false);
			connection.addTrackedLabel(Translation.PathModelEditor_this_connection_is_part_of_a_cycle);
		});
		model.getGroupsByRoles(ModelElementType.CONNECTION_FOR_PROCESS_MODERATION).forEach(link -> {
			Connection other = link.getTargetDongleLink();
			// The moderated connection is the one the moderation's dongle is attached to; a
			// moderation with none is skipped. For example, moderator M on connection M→Y gives
			// other.getSource() == M, so the moderation is hidden.
			if ((other != null)
					&& ((other.getSource() == link.getSource()) || (other.getTarget() == link.getSource()))) {
				link.setVisible(false);
				link.addTrackedLabel(Translation.PathModelEditor_this_connection_is_part_of_a_cycle);
			}
		});
	}

	protected void flagControlVariableEdges() {
		List<ModelNode> controls = model.getVariablesOfRole(ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE);
		// Holds the latent or quadratic nodes that count at least one linked node of those same
		// roles; a control edge is kept only if it points at one of them.
		Set<ModelNode> endogenous =
				model.getVariablesOfRole(endogenousTypes).stream()
						.filter(node -> node.countLinked(true, endogenousTypes) > 0)
						.collect(Collectors.toSet());
		controls.forEach(
				node ->
						node.outgoingConnections(true, endogenousTypes)
								.forEach(
										link -> {
											// Only outgoing links toward latent or quadratic roles
											// are examined, so a control's other links are never
											// hidden here.
											if (!endogenous.contains(link.getTarget())) {
												link.setVisible(false);
												link.addTrackedLabel(
														Translation
																.PathModelEditor_control_variables_can_only_be_connected_to_endogenous_constructs);
											}
										}));
	}

	private void flagIncoherentLatents() {
		List<ModelNode> latents = model.getVariablesOfRole(ModelElementType.PROCESS_MODEL_LATENT_VARIABLE);
		if (!latents.isEmpty()) {
			// The walk starts from whichever latent comes first in the list, and every latent it
			// reaches is removed from the list. Whatever remains lies outside that first latent's
			// connected graph and gets hidden. With zero latents, nothing is walked or hidden.
			latents.removeAll(new LatentReach().collectLatentsFrom(latents.get(0)));
			latents.forEach(latent -> {
				latent.setVisible(false);
				latent.addTrackedLabel(
						Translation.PathModelEditor_this_variable_is_part_of_an_incoherent_graph);
			});
		}
	}

	// Collects all latent variables reachable from a start node through connections and dongles.
	private static class LatentReach {
		/**
		 * Holds every node entered so far, of any type, so that cycles in the graph do not recurse
		 * forever.
		 */
		private List<ModelNode> visited = new ArrayList<ModelNode>();
		private List<ModelNode> latents = new ArrayList<ModelNode>();

		public List<ModelNode> collectLatentsFrom(ModelNode node) {
			visit(node);
			return latents;
		}

		private void visit(ModelNode node) {
			if (visited.contains(node) || latents.contains(node)) {
				return;
			}
			visited.add(node);
			if (node.getModelType() == ModelElementType.PROCESS_MODEL_LATENT_VARIABLE) {
				latents.add(node);
			}
			// A dongle leads to both ends of the connection it sits on, which puts a moderator in
			// the same component as the pair it moderates.
			if (node.getModelType() == ModelElementType.DONGLE) {
				visit(node.getDongleLink().getSource());
				visit(node.getDongleLink().getTarget());
			}
			node.getLinks()
					.forEach(
							link -> {
								visit(link.getSource());
								visit(link.getTarget());
								// Links attached to a connection's label anchor are also followed,
								// so anything hanging off a connection joins its component.
								link.getLabelAnchor()
										.getLinks()
										.forEach(
												other -> {
													visit(other.getSource());
													visit(other.getTarget());
												});
							});
		}
	}

	/**
	 * Roles used for the name, duplicate-connection, indicator and scale checks.
	 */
	private static ModelElementType[] controlLatentTypes = {
		ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE,
		ModelElementType.PROCESS_MODEL_LATENT_VARIABLE,
		ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT
	};

	/**
	 * Roles a control variable may point at, also used when deciding which nodes count as
	 * endogenous.
	 */
	private static ModelElementType[] endogenousTypes = {
		ModelElementType.PROCESS_MODEL_LATENT_VARIABLE,
		ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT
	};

	private static ModelElementType[] manifestTypes = {
		ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE
	};

	/**
	 * Whether target can be reached from start along the structural connections.
	 */
	private static boolean reaches(ModelNode start, ModelNode target, Set<ModelNode> visited) {
		// Equality is tested before the visited check so the target is still found when it was
		// entered earlier. For connection A→B, reaches(B, A, …) follows B's link back to A and
		// returns true, which marks A→B as cyclic.
		if (start == target)
			return true;
		// Set.add returns false for a node already explored, ending that branch without finding a
		// path.
		if (!visited.add(start))
			return false;
		return start.outgoingLinks().stream().map(Connection::getTarget).anyMatch(next -> reaches(next, target, visited));
	}
}
