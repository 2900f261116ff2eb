/*
 * Creates a process-model control variable and links it to process latent variables, gathering
 * every change in one ChangeSet. createElement builds the reflective node, queues its
 * VariableAction, then queues one AddConnectionCommand for each qualifying latent variable.
 * getAvailability and findExisting apply the same rules as ProcessLatentStep.
 */
package com.solrirel.licensing8;

import java.util.Optional;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.MeasurementModelUtil;

import javafx.geometry.Point2D;

public class ProcessControlStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {
		ChangeSet changeStack = new ChangeSet(true);
		ModelNode cvNode = ConnectionFactory.createNode(ModelElementType.PROCESS_MODEL_CONTROL_VARIABLE, model, name,
				position);
		cvNode.setMeasurementModelType(ModelType.REFLECTIVE);
		// The node's action is queued before any connection command, so the set lists the node
		// ahead of the links that use it.
		changeStack.add(new VariableAction(model, cvNode));
		// A latent variable qualifies only when countIncomingOfType(true,
		// PROCESS_MODEL_LATENT_VARIABLE) is above zero. For example, with counts of 0 for A and 1
		// for both B and C, the set gains connections to B and C only. If none qualify, the set
		// holds just the node action.
		model.getVariablesOfRole(ModelElementType.PROCESS_MODEL_LATENT_VARIABLE).stream()
				.filter(lv -> lv.countIncomingOfType(true, ModelElementType.PROCESS_MODEL_LATENT_VARIABLE) > 0).forEach(
						lv -> changeStack.add(new AddConnectionCommand(model, ConnectionFactory.createConnection(cvNode, lv, model))));
		return changeStack;
	}

	@Override
	public ConnectionRule.StepAvailability getAvailability(ModelElement clickedElement) {

		return clickedElement == null || clickedElement instanceof ModelDocument ? StepAvailability.ASK_FOR_NAME
				: StepAvailability.NOT_POSSIBLE;
	}

	@Override
	public Optional<ToggleAction> findExisting(ModelDocument model, ModelNode latent) {
		return MeasurementModelUtil.createModel(latent, ModelElementType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE);
	}

}
