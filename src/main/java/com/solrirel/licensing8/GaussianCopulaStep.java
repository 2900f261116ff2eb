/*
 * On a structural connection that has no copula yet, creates a Gaussian copula node captioned
 * after the connection's two ends. It links that node to the connection's dongle, and returns both
 * steps in one change set. getAvailability guards createElement: it accepts only the three
 * structural connection types and refuses a second copula.
 */
package com.solrirel.licensing8;

import javafx.geometry.Point2D;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.editor.conflict.ConflictFormatter;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Puts a Gaussian copula on a structural connection: a copula node linked to the connection's
 * dongle. A connection takes one copula.
 */
public class GaussianCopulaStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {
		// The cast relies on getAvailability having answered CREATE, which it does only for a
		// Connection.
		Connection connection = (Connection) modelElement;
		// The node is always named GC and the name argument is not used; the caption carries the
		// text that tells copulas apart.
		ModelNode copula = ConnectionFactory.createNode(ModelElementType.GAUSSIAN_COPULA, model, "GC", position);
		copula.setCaption(ConflictFormatter.formatConflict(connection.getSource(), connection.getTarget()));
		// Both commands are grouped in one change set, with the node added ahead of the connection
		// that refers to it.
		ChangeSet changes = new ChangeSet(true);
		changes.add(new VariableAction(model, copula));
		changes.add(new AddConnectionCommand(model, ConnectionFactory.createConnection(
				ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, copula,
				connection.getLabelAnchor(), model)));
		return changes;
	}

	@Override
	public StepAvailability getAvailability(ModelElement clickedElement) {
		if (!(clickedElement instanceof Connection)) {
			return StepAvailability.NOT_POSSIBLE;
		}
		Connection connection = (Connection) clickedElement;
		boolean structural = connection.matchesModelType(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV,
				ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV,
				ModelElementType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		// A copula shows up as a link from a GAUSSIAN_COPULA node to the connection's dongle, the
		// label anchor, which is exactly what createElement adds.
		boolean hasCopula = connection.getLabelAnchor().getLinks().stream()
				.anyMatch(link -> link.getSource().getModelType() == ModelElementType.GAUSSIAN_COPULA);
		return structural && !hasCopula ? StepAvailability.CREATE : StepAvailability.NOT_POSSIBLE;
	}
}
