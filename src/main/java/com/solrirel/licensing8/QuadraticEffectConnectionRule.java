/*
 * Attaches a quadratic-effect node to an existing LV-to-LV connection. getAvailability offers
 * creation only for that connection type. createElement then reuses the quadratic-effect node
 * already tied to the connection's source, or builds and places a new one. It links that node to
 * the connection's label anchor unless it is already linked to the target, gathering every change
 * in a ChangeSet returned to the caller, with formatConnectionLabel supplying a new node's
 * caption.
 */
package com.solrirel.licensing8;

import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;

public class QuadraticEffectConnectionRule implements ConnectionRule {

    @Override
    public com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction createElement(com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument doc, com.solrirel.U7pDh4gn4SwUebk.model.ModelElement modelElement, Point2D p, String name) {
        // It is expected that the model element is a connection
        assert modelElement != null && modelElement instanceof com.solrirel.U7pDh4gn4SwUebk.model.Connection;

        // The assert only runs with assertions enabled; otherwise a null or differently typed
        // element fails here with an exception from the cast.
        com.solrirel.U7pDh4gn4SwUebk.model.Connection effect = (com.solrirel.U7pDh4gn4SwUebk.model.Connection)modelElement;
        com.solrirel.U7pDh4gn4SwUebk.model.ModelNode from = effect.getSource();
        com.solrirel.U7pDh4gn4SwUebk.model.ModelNode to = effect.getTarget();

        // Search for an existing QE whose source is "from"
        com.solrirel.U7pDh4gn4SwUebk.model.ModelNode qe = doc.getVariablesOfRole(com.solrirel.api.model.ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT).stream().filter(node -> ConflictGroups.primaryOf(node) == from).findFirst().orElse(null);

        // qe is the first quadratic-effect node whose ConflictGroups.primaryOf is the very same
        // object as from, compared with ==, or null when none exists; every action below goes into
        // this one change set.
        com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet cs = new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet(true);

        // We dont have a QE yet? Create one
        if (qe == null) {
            double newX, newY;
            // check if we have already QEs, if so, put it beyond the most right
            if (effect.getLabelAnchor().getLinks().size() > 0) {
                List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> qeTargetNodes = effect.getLabelAnchor().getLinks().stream()
                        .map(com.solrirel.U7pDh4gn4SwUebk.model.Connection::getSource)
                        .collect(Collectors.toList());
                // The new node goes 50 units right of the rightmost node already linked to the
                // label anchor; sources at (100, 20) and (180, 60) give (230, 60), and because x
                // and y maxima are taken separately they may come from different nodes.
                newX = qeTargetNodes.stream().mapToDouble(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode::getX).max().orElse(0) + 50d;
                newY = qeTargetNodes.stream().mapToDouble(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode::getY).max().orElse(0);
            } else {
                // Otherwise, just offset the new node a bit
                newX = p.getX() + 100d;
                // Without existing links the node is placed 100 units right of and below the given
                // point p.
                newY = p.getY() + 100d;
            }
            qe = com.solrirel.editor.model.connection.ConnectionFactory.createNode(com.solrirel.api.model.ModelElementType.PROCESS_MODEL_QUADRATIC_EFFECT, doc, "", p);
            String newName = formatConnectionLabel(from, to);
            // The node is created at p and then moved to the computed position, keeping the size
            // the factory gave it.
            qe.setBounds(qe.getBounds().withPosition(newX, newY));
            qe.setName("QE");
            qe.setCaption(newName);
            qe.setIndicatorVisible(true);
            cs.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction(doc, qe));
        }

        // Add the connection only if the QE is not yet connected to the target
        if(ConflictGroups.conflictsOf(qe).contains(to) == false) {
            // The link is skipped when ConflictGroups.conflictsOf(qe) already contains the target,
            // so a reused node is not connected twice; otherwise the new connection runs from qe
            // to the effect's label anchor.
            cs.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand(doc,
                    com.solrirel.editor.model.connection.ConnectionFactory.createConnection(com.solrirel.api.model.ModelElementType.CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
                            qe, effect.getLabelAnchor(), doc)));
        }

        return cs;
    }

    @Override
    public StepAvailability getAvailability(com.solrirel.U7pDh4gn4SwUebk.model.ModelElement modelElement) {
        // Only connections between two LVs are allowed
        if (modelElement instanceof com.solrirel.U7pDh4gn4SwUebk.model.Connection && ((com.solrirel.U7pDh4gn4SwUebk.model.Connection)modelElement).matchesModelType(com.solrirel.api.model.ModelElementType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV)) {
            return StepAvailability.CREATE;
        }

        // Every other element, including null, for which instanceof is false, gets NOT_POSSIBLE.
        return StepAvailability.NOT_POSSIBLE;
    }

    /**
     * Builds the name of a QE node from its source node.
     *
     * @param from the source node
     * @param to the target node (not used)
     * @return the name
     */
    public static String formatConnectionLabel(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode from, com.solrirel.U7pDh4gn4SwUebk.model.ModelNode to) {
        // Example: a source captioned Price gives "QE (Price)"; a null caption is formatted as "QE
        // (null)".
        return String.format("QE (%s)", from.getCaption());
    }

}
