package com.solrirel.licensing8;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;

import javafx.geometry.Point2D;

public final class RegressionRules implements ConnectionRule {

    @Override
    public ToggleAction createElement(ModelDocument document, ModelElement element, Point2D position, String label) {
        ModelNode node = (ModelNode)element;

        ModelNode intercept = ConnectionFactory.createNode(ModelElementType.REGRESSION_INTERCEPT, document, "Intercept", position);
        Connection connection = ConnectionFactory.createConnection(intercept, node, document);

        ChangeSet changeSet = new ChangeSet(true);
        changeSet.add(new VariableAction(document, intercept));
        changeSet.add(new AddConnectionCommand(document, connection));
        changeSet.add(new AddMarkerEdit(node));

        return changeSet;
    }

    @Override
    public StepAvailability getAvailability(ModelElement element) {
        // Only a regression dependent variable qualifies; the intercept is added automatically
        if (element instanceof ModelNode && ((ModelNode)element).matchesModelType(ModelElementType.REGRESSION_DEPENDENT_VARIABLE))
            return StepAvailability.CREATE;
        return StepAvailability.NOT_POSSIBLE;
    }
}
