/*
 * Adds a quadratic effect to a clicked connection between two latent variables. getAvailability
 * admits either LV-to-LV connection type, but only when its label-anchor node has no link from a
 * QUADRATIC_EFFECT source. createElement then reuses or builds a quadratic-effect node and links
 * it to that anchor, collecting the steps in one ChangeSet.
 */
package com.solrirel.licensing8;

import java.util.List;
import java.util.stream.Collectors;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;

import javafx.geometry.Point2D;

public class QuadraticEffectStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {
		// Create Quadratic Variable
		assert modelElement != null && modelElement instanceof Connection;
		// If assertions are disabled, a non-Connection argument fails here with
		// ClassCastException, and a null argument fails at getSource.
		Connection modelConnection = (Connection) modelElement;
		ModelNode linkSource = modelConnection.getSource();
		ModelNode linkTarget = modelConnection.getTarget();
		// Reuse a quadratic-effect node only if ConflictGroups.primaryOf returns this link's
		// source node itself (compared with ==). Otherwise a new node is built below.
		ModelNode qNode = model.getVariablesOfRole(ModelElementType.QUADRATIC_EFFECT).stream().filter(n -> {
			return ConflictGroups.primaryOf(n) == linkSource;
		}).findFirst().orElse(null);
		ChangeSet changeStack = new ChangeSet(true);
		if (qNode == null) {
			/**** different calculation per new element *****/
			double x;
			double y;
			// If the anchor has links, x and y are the separate maxima of the link sources:
			// sources at (200,80) and (320,140) give (370,140). Otherwise the click position is
			// offset by 100 on each axis.
			if (modelConnection.getLabelAnchor().getLinks().size() > 0) {
				List<ModelNode> sources = modelConnection.getLabelAnchor().getLinks().stream()
						.map(Connection::getSource).collect(Collectors.toList());
				x = sources.stream().mapToDouble(ModelNode::getX).max().orElse(0) + 50;
				y = sources.stream().mapToDouble(ModelNode::getY).max().orElse(0);
			} else {
				x = position.getX() + 100;
				y = position.getY() + 100;
			}
			/**** end different calculation per new element *****/
			qNode = ConnectionFactory.createNode(ModelElementType.QUADRATIC_EFFECT, model, "", position);
			String qName = buildQuadraticName(linkSource, linkTarget);
			qNode.setBounds(qNode.getBounds().withPosition(x, y));
			qNode.setName("QE");
			qNode.setCaption(qName);
			qNode.setIndicatorVisible(true);
			changeStack.add(new VariableAction(model, qNode));
		}
		// The connection runs from qNode to the clicked connection's anchor node, not to
		// linkTarget. A reused node whose conflictsOf already contains linkTarget adds nothing, so
		// an empty ChangeSet is returned.
		if (!ConflictGroups.conflictsOf(qNode).contains(linkTarget)) {
			// Create connection only if it is not existing
			changeStack.add(new AddConnectionCommand(model, ConnectionFactory
					.createConnection(ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
							qNode, modelConnection.getLabelAnchor(), model)));
		}
		return changeStack;

	}

	@Override
	public ConnectionRule.StepAvailability getAvailability(ModelElement clickedElement) {

		// instanceof is false for null, so a click on no element also gives NOT_POSSIBLE.
		if (!(clickedElement instanceof Connection)) {
			return StepAvailability.NOT_POSSIBLE;
		}
		Connection existingConnection = (Connection) clickedElement;

		// verify there is not already a quadratic effect on the Latent Variable
		ModelNode latentNode = existingConnection.getLabelAnchor();
		boolean hasQuadratic = latentNode.getLinks().stream().map(Connection::getSource).map(ModelElement::getModelType)
				.anyMatch(t -> t == ModelElementType.QUADRATIC_EFFECT);
		// the connection must link two latent variables
		if (!hasQuadratic &&
				existingConnection.matchesModelType(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV,ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV)) {
			return StepAvailability.CREATE;
		}
		return StepAvailability.NOT_POSSIBLE;
	}

	/**
	 * Only the source caption is used and target is ignored: a source captioned "Trust" yields "QE
	 * (Trust)".
	 */
	public static String buildQuadraticName(ModelNode linkSource, ModelNode target) {
		/****different names per element****/
		return String.format("QE (%s)", linkSource.getCaption());
	}
}
