/*
 * An editor tool rule for CB-SEM constructs. When the click lands on the empty canvas or on the
 * model itself, it asks for a name and then makes a reflective CB-SEM construct at the click
 * point, returned inside a VariableAction. It also supplies the measurement-model command for a
 * construct, built from the CB-SEM standard indicator type.
 */
package com.solrirel.licensing8;

import java.util.Optional;

import javafx.geometry.Point2D;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.MeasurementModelUtil;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Creates a construct of a CB-SEM model, as {@link LatentVariableStep} does for PLS.
 */
public class CbsemLatentVariableStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {
		ModelNode lvNode = ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, model, name, position);
		lvNode.setMeasurementModelType(ModelType.REFLECTIVE);
		// The new construct starts with reliability 1.0 and automatic weighting. These are set
		// before the action is made, so the node it adds already carries them.
		lvNode.updateLabelStyle(s -> {
			s.setReliability(1.0);
			s.setMeasurementModelWeightingMode(AlgorithmMode.AUTOMATIC);
		});
		return new VariableAction(model, lvNode);
	}

	@Override
	public Optional<ToggleAction> findExisting(ModelDocument model, ModelNode latent) {
		// Delegates to MeasurementModelUtil with the CB-SEM standard indicator type.
		return MeasurementModelUtil.createModel(latent, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE);
	}

	@Override
	public StepAvailability getAvailability(ModelElement clickedElement) {
		// A click on any other element, such as a node or a connection, offers nothing.
		return clickedElement == null || clickedElement instanceof ModelDocument ? StepAvailability.ASK_FOR_NAME
				: StepAvailability.NOT_POSSIBLE;
	}
}
