/*
 * Creates a reflective GSCA latent variable node with reliability 1.0 and automatic weighting, and
 * returns it wrapped in a VariableAction. findExisting hands the node to MeasurementModelUtil with
 * the standard manifest variable type. getAvailability allows creation only on the empty canvas or
 * the document itself, and asks for a name there.
 */
package com.solrirel.licensing8;

import java.util.Optional;

import javafx.geometry.Point2D;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.MeasurementModelUtil;
import com.solrirel.editor.model.connection.ConnectionFactory;

public class LatentVariableFactory implements ConnectionRule {

    @Override
    public ToggleAction createElement(ModelDocument document, ModelElement element, Point2D point, String title) {
        ModelNode node = ConnectionFactory.createNode(ModelElementType.GSCA_LATENT_VARIABLE, document, title, point);
        node.setMeasurementModelType(ModelType.REFLECTIVE);
        // Both label settings are applied inside one updateLabelStyle callback, on the node's
        // label.
        node.updateLabelStyle((label) -> {
            label.setReliability(1.0);
            label.setMeasurementModelWeightingMode(AlgorithmMode.AUTOMATIC);
        });
        // The new node is returned wrapped in the command that adds it to the document.
        return new VariableAction(document, node);
    }

    @Override
    public Optional<ToggleAction> findExisting(ModelDocument document, ModelNode node) {
        return MeasurementModelUtil.createModel(node, ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE);
    }

    @Override
    public StepAvailability getAvailability(ModelElement element) {
        // Example: null or the document returns ASK_FOR_NAME; any other element, such as an
        // existing node, returns NOT_POSSIBLE.
        if (element != null && !(element instanceof ModelDocument)) {
            return StepAvailability.NOT_POSSIBLE;
        }
        return StepAvailability.ASK_FOR_NAME;
    }
}
