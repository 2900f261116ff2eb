package com.solrirel.licensing8;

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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Point2D;

public class ErrorTermRules implements ConnectionRule {
    private static Set<ModelElementType> supportedTypes = new HashSet<>(List.of(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE));

    public static String errorTermName(ModelNode node) {
        return "e_" + node.getName();
    }

    @Override
    public ToggleAction createElement(ModelDocument document, ModelElement element, Point2D position, String label) {
        assert(element != null && element instanceof ModelNode);
        ModelNode node = (ModelNode)element;

        ChangeSet changeSet = new ChangeSet(true);

        ModelNode errorTerm = ConnectionFactory.createNode(ModelElementType.CBSEM_ERROR_TERM, document, errorTermName(node), position);
        errorTerm.setName("");
        errorTerm.setBounds(errorTerm.getBounds().withPosition(node.getX(), node.getY() - 150));
        changeSet.add(new VariableAction(document, errorTerm));

        Connection connection = ConnectionFactory.createConnection(errorTerm, node, document);
        changeSet.add(new AddConnectionCommand(document, connection));

        return changeSet;
    }

    @Override
    public StepAvailability getAvailability(ModelElement element) {
        //an error term can be added only to a manifest variable or to a Latent
        if (element instanceof ModelNode) {
            ModelNode node = (ModelNode)element;
            if (supportedTypes.contains(node.getModelType()))
                if (!node.hasLinks(true, ModelElementType.CBSEM_ERROR_TERM)) {
                    //if, additionally, the targeted manifest or latent already has a measurement model outbound connection
                    if (node.getModelType() == ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE) {
                        boolean outbound = node.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;
                        if (outbound)
                            return StepAvailability.CREATE;
                    } else if (node.getModelType() == ModelElementType.CBSEM_LATENT_VARIABLE) {
                        boolean hasLatentIncomming = node.countIncomingOfType(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;
                        boolean hasLatentOutgoing = node.countConnected(true, ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelElementType.CBSEM_LATENT_VARIABLE) > 0;

                        //if additionally the latent has incomming links
                        if (hasLatentIncomming)
                            return StepAvailability.CREATE;
                        else if (!hasLatentOutgoing)  // but if an entry point latent has no outgoing
                            return StepAvailability.CREATE;
                    }
                }
        }
        return StepAvailability.NOT_POSSIBLE;
    }
}
