/*
 * Creates a reflective latent variable when the click hit no element or hit the document itself.
 * createElement builds the node at the given position with the given name, fixes two label-style
 * values and returns the node wrapped in a VariableAction. findExisting hands the latent node to
 * MeasurementModelUtil.createModel with the standard manifest variable type.
 */
package com.solrirel.licensing8;

import java.util.Optional;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.MeasurementModelUtil;

import javafx.geometry.Point2D;

public class LatentVariableStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {

		ModelNode lvNode = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, name, position);
		lvNode.setMeasurementModelType(ModelType.REFLECTIVE);
		// Every node built here starts with reliability 1.0 and the AUTOMATIC weighting mode, set
		// through the label-style callback.
		lvNode.updateLabelStyle(s->{
			s.setReliability(1.0);
			s.setMeasurementModelWeightingMode(AlgorithmMode.AUTOMATIC);
		});
		return new VariableAction(model, lvNode);
	}

	@Override
	public Optional<ToggleAction> findExisting(ModelDocument model, ModelNode latent) {
		return MeasurementModelUtil.createModel(latent, ModelElementType.STANDARD_MANIFEST_VARIABLE);
	}

	@Override
	public ConnectionRule.StepAvailability getAvailability(ModelElement clickedElement) {

		// A null target or the document gives ASK_FOR_NAME; a clicked node, connection or any
		// other element gives NOT_POSSIBLE.
		return clickedElement == null || clickedElement instanceof ModelDocument ? StepAvailability.ASK_FOR_NAME
				: StepAvailability.NOT_POSSIBLE;
	}
}
