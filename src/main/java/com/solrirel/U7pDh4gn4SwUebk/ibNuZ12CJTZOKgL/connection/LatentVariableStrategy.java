/*
 * Supplies the editor behaviour for latent-variable path models: it builds undoable change sets
 * for dropping files onto the canvas or onto nodes, and it decides which node-to-node and
 * node-to-connection links are allowed. Drop handling creates manifest variables and wires each
 * one to its latent variable, with the arrow direction set by the latent's measurement model.
 * applyDelete widens a visitor's set of nodes and connections so that dependent manifests,
 * connections that end at other connections, and copula or quadratic-effect terms are included.
 * The text accessors pick which observable property each node type shows as its label and its
 * comment.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import com.solrirel.editor.model.connection.ConnectionFactory;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.crypto.DefaultStyleFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.value.ObservableValue;

public class LatentVariableStrategy implements EditorBehavior {

    /**
     * Node types whose manifest neighbours are pulled in by applyDelete when the node itself is in
     * the visitor.
     */
    private static Set<ModelElementType> latentAndCopulaTypes =
            Set.of(ModelElementType.LATENT_VARIABLE, ModelElementType.GAUSSIAN_COPULA);
    /**
     * Used by applyDelete to pick the manifest ends of a copula or quadratic-effect term's links.
     */
    private static Set<ModelElementType> manifestTypes =
            Set.of(ModelElementType.STANDARD_MANIFEST_VARIABLE);

    /**
     * Creates one manifest variable per dropped file, attached to targetNode. For example, files
     * "a" and "b" dropped on a reflective latent L give connections L→a and L→b; on a
     * non-reflective latent they give a→L and b→L.
     */
    private com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction buildLatentVariableModel(
            ModelDocument doc, com.solrirel.U7pDh4gn4SwUebk.model.ModelNode targetNode, com.solrirel.licensing.actions.DragPayload payload) {
        List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> nodes = new ArrayList<>();
        List<com.solrirel.U7pDh4gn4SwUebk.model.Connection> connections = new ArrayList<>();
        for (String file : payload.getFiles()) {
            com.solrirel.U7pDh4gn4SwUebk.model.ModelNode latentVariable = ConnectionFactory.createNode(
                    ModelElementType.STANDARD_MANIFEST_VARIABLE, doc, file, payload.getPosition());
            InfoProvider.attach(targetNode, latentVariable);
            latentVariable.setStyleName(file);
            nodes.add(latentVariable);
            boolean isReflective = targetNode.getMeasurementModelType() == ModelType.REFLECTIVE;
            connections.add(ConnectionFactory.createConnection(isReflective ? targetNode : latentVariable,
                    isReflective ? latentVariable : targetNode, doc));
        }
        // Node additions come before connection additions so each connection's endpoints exist
        // when it is added; the marker and the selection of the target come last.
        com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet changes = new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet(true);
        nodes.forEach(node -> changes.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction(doc, node)));
        connections.forEach(connection -> changes.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand(doc, connection)));
        changes.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit(targetNode));
        changes.add(new com.solrirel.editor.licensing.NodeSelectionAction(targetNode));
        return changes;
    }

    /**
     * A drop on a manifest variable renames it, and only a single file is accepted; zero or
     * several files give null and nothing changes. acceptsNames applies the same one-value rule.
     */
    private com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction buildManifestVariableModel(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node,
            com.solrirel.licensing.actions.DragPayload payload) {
        if (payload.getFiles().size() != 1) return null;
        String value = payload.getFiles().get(0);
        com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet changes = new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet(true);
        // The same dropped string becomes the node's name, text and label, each as its own bound
        // change in one change set.
        changes.add(PropertyBinding.bindElementName(node, value));
        changes.add(PropertyBinding.bindElementText(node, value));
        changes.add(PropertyBinding.bindElementLabel(node, value));
        return changes;
    }

    @Override
    public com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction createConnectorItems(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode left,
            com.solrirel.U7pDh4gn4SwUebk.model.Connection right, com.solrirel.licensing.actions.EditorTool tool) {
        // Holds exactly one command, which adds the styled moderation connection.
        com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet changes = new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet(true);
        // The new moderation connection runs from the moderating node to the label anchor of the
        // connection being moderated, with an id unique within the parent document.
        com.solrirel.U7pDh4gn4SwUebk.model.Connection line = new com.solrirel.U7pDh4gn4SwUebk.model.Connection(left.getParent().newUniqueId(),
                ModelElementType.CONNECTION_FOR_PLS_MODERATION, left, right.getLabelAnchor());
        // The style sheet follows the parent document's theme and is applied before the add
        // command is recorded.
        DefaultStyleFactory.getInstance().createStyleSheet(left.getParent().getThemeType(), line, true, true);
        changes.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand(left.getParent(), line));
        return changes;
    }

    @Override
    public Optional<com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction> findGroupById(ModelDocument document) {
        List<com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction> edits = new ArrayList<>();
        edits.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.ModelRootPart(document));
        edits.addAll(MeasurementModelUtil.collectModelChanges(document, ModelElementType.LATENT_VARIABLE,
                ModelElementType.STANDARD_MANIFEST_VARIABLE));
        edits.addAll(com.solrirel.U7pDh4gn4SwUebk.licensing.ModelQueries.findNodes(document, ModelElementType.STANDARD_MANIFEST_VARIABLE));
        edits.addAll(com.solrirel.U7pDh4gn4SwUebk.licensing.ModelQueries.findLinkedNodes(document, ModelElementType.LATENT_VARIABLE, ModelElementType.STANDARD_MANIFEST_VARIABLE));
        edits.addAll(com.solrirel.U7pDh4gn4SwUebk.licensing.PairBuilder.buildMappedPairs(document, ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, com.solrirel.editor.conflict.ConflictFormatter::formatConflict));
        edits.addAll(com.solrirel.U7pDh4gn4SwUebk.licensing.PairBuilder.buildMappedPairs(document, ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, com.solrirel.licensing8.QuadraticEffectStep::buildQuadraticName));
        edits.addAll(com.solrirel.U7pDh4gn4SwUebk.licensing.PairBuilder.buildConflictPairs(document, ModelElementType.GAUSSIAN_COPULA));
        edits.addAll(com.solrirel.U7pDh4gn4SwUebk.licensing.PairBuilder.buildConflictPairs(document, ModelElementType.QUADRATIC_EFFECT));
        return Optional.of(new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet(edits));
    }

    @Override
    public void applyDelete(ModelDocument document, ModelVisitor visitor) {
        visitor.forEachNode(node -> {
            if (latentAndCopulaTypes.contains(node.getModelType())) {
                node.neighbours(true, ModelElementType.STANDARD_MANIFEST_VARIABLE)
                        .forEach(visitor::addNode);
            }
            node.getLinks().forEach(visitor::visitConnection);
        });
        visitor.forEachConnection(link -> {
            // A held connection keeps the manifest variables at either end, so a manifest is
            // included whenever one of its connections is.
            if (link.getSource().getModelType() == ModelElementType.STANDARD_MANIFEST_VARIABLE) {
                visitor.addNode(link.getSource());
            }
            if (link.getTarget().getModelType() == ModelElementType.STANDARD_MANIFEST_VARIABLE) {
                visitor.addNode(link.getTarget());
            }
        });
        // The chain is gathered first and visited afterwards, so the visitor's connection set is
        // not added to while forEachConnection iterates it. The LinkedHashSet keeps the order
        // found and drops duplicates.
        LinkedHashSet<com.solrirel.U7pDh4gn4SwUebk.model.Connection> accumulator = new LinkedHashSet<>();
        visitor.forEachConnection(link -> collectConnections(link, accumulator));
        accumulator.forEach(visitor::visitConnection);
        // Copula and quadratic-effect nodes are included when all their related nodes can be linked or all their links are accepted
        for (ModelNode candidate : document.getVariablesOfRole(ModelElementType.GAUSSIAN_COPULA,
                ModelElementType.QUADRATIC_EFFECT)) {
            List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> others = com.solrirel.licensing8.ConflictGroups.conflictsOf(candidate);
            com.solrirel.U7pDh4gn4SwUebk.model.ModelNode anchor = com.solrirel.licensing8.ConflictGroups.primaryOf(candidate);
            // primaryMatch needs every conflicting node to be linkable to the primary node.
            // lastHit needs every link of the candidate to be accepted. Both are true for a
            // candidate with no conflicts and no links.
            boolean primaryMatch = others.stream().allMatch(other -> visitor.canLink(anchor, other));
            boolean lastHit = candidate.getLinks().stream().allMatch(visitor::acceptsConnection);
            if (!primaryMatch && !lastHit) continue;
            visitor.addNode(candidate);
            // An included term brings along its links and any manifest variable at either end of
            // them.
            candidate.getLinks().forEach(link -> {
                if (manifestTypes.contains(link.getSource().getModelType())) {
                    visitor.addNode(link.getSource());
                }
                if (manifestTypes.contains(link.getTarget().getModelType())) {
                    visitor.addNode(link.getTarget());
                }
                visitor.visitConnection(link);
            });
        }
    }

    @Override
    public ModelElementType getDefaultType() {
        return ModelElementType.LATENT_VARIABLE;
    }

    @Override
    public com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction createItem(ModelDocument doc, com.solrirel.U7pDh4gn4SwUebk.model.ModelNode root,
            com.solrirel.licensing.actions.DragPayload payload) {
        return switch (root.getModelType()) {
            case STANDARD_MANIFEST_VARIABLE -> buildManifestVariableModel(root, payload);
            case LATENT_VARIABLE -> buildLatentVariableModel(doc, root, payload);
            default -> null;
        };
    }

    @Override
    public com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction createLatentItem(ModelDocument model, String modelName, com.solrirel.licensing.actions.DragPayload data, com.solrirel.licensing.actions.EditorTool context) {
        List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> nodes = new ArrayList<>();
        List<com.solrirel.U7pDh4gn4SwUebk.model.Connection> connections = new ArrayList<>();
        com.solrirel.U7pDh4gn4SwUebk.model.ModelNode latent = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, modelName, data.getPosition());
        latent.setMeasurementModelType(ModelType.REFLECTIVE);
        latent.updateLabelStyle(labelStyle -> {
            labelStyle.setReliability(1.0);
            labelStyle.setMeasurementModelWeightingMode(AlgorithmMode.AUTOMATIC);
        });
        nodes.add(latent);
        for (String file : data.getFiles()) {
            com.solrirel.U7pDh4gn4SwUebk.model.ModelNode manifest = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model, file, data.getPosition());
            manifest.setStyleName(file);
            nodes.add(manifest);
            // The latent was set to REFLECTIVE just above, so this is always true here and every
            // connection runs from the latent to its manifest.
            boolean isReflective = latent.getMeasurementModelType() == ModelType.REFLECTIVE;
            connections.add(ConnectionFactory.createConnection(isReflective ? latent : manifest, isReflective ? manifest : latent, model));
        }
        com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet recorder = new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet(true);
        nodes.forEach(node -> recorder.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction(model, node)));
        connections.forEach(connection -> recorder.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand(model, connection)));
        recorder.add(new com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit(latent));
        recorder.add(new com.solrirel.editor.licensing.NodeSelectionAction(latent));
        return recorder;
    }

    @Override
    public boolean canConnectToLatent(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode src, com.solrirel.U7pDh4gn4SwUebk.model.Connection dst, com.solrirel.licensing.actions.EditorTool ctx) {
        if (src.getModelType() != ModelElementType.LATENT_VARIABLE) return false;
        // Only connections between latent variables and existing moderation connections can be
        // moderated.
        if (!Set.of(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV, ModelElementType.CONNECTION_FOR_PLS_MODERATION).contains(dst.getModelType())) {
            return false;
        }
        // A latent variable already linked to the connection's label anchor cannot moderate that
        // connection again.
        if (src.hasLinkWith(true, dst.getLabelAnchor())) return false;
        return dst.getSource() != src && dst.getTarget() != src;
    }

    @Override
    public boolean canConnect(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode src, com.solrirel.U7pDh4gn4SwUebk.model.ModelNode dst, com.solrirel.licensing.actions.EditorTool ctx) {
        if (src.getModelType() == ModelElementType.POSTIT || dst.getModelType() == ModelElementType.POSTIT) return false;
        if (src.equals(dst)) return false;
        if (src.hasLinkWith(true, dst)) return false;
        if (src.getModelType() == ModelElementType.STANDARD_MANIFEST_VARIABLE || dst.getModelType() == ModelElementType.STANDARD_MANIFEST_VARIABLE) {
            return false;
        }
        // Quadratic effects and copulas are never joined by hand here; their links are handled by
        // the pair builders and applyDelete.
        List<ModelElementType> restricted = List.of(ModelElementType.QUADRATIC_EFFECT, ModelElementType.GAUSSIAN_COPULA);
        if (restricted.contains(src.getModelType()) || restricted.contains(dst.getModelType())) return false;
        return src != dst;
    }

    @Override
    public boolean acceptsNames(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode indicator, List<String> values) {
        // Latent variables accept any number of dropped names, matching buildLatentVariableModel's
        // one-manifest-per-file loop; manifests accept exactly one.
        return switch (indicator.getModelType()) {
            case STANDARD_MANIFEST_VARIABLE -> values.size() == 1;
            case LATENT_VARIABLE -> true;
            default -> false;
        };
    }

    @Override
    public ObservableValue<String> primaryText(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode node) {
        return switch (node.getModelType()) {
            case STANDARD_MANIFEST_VARIABLE, POSTIT, QUADRATIC_EFFECT, GAUSSIAN_COPULA -> node.nameProperty();
            default -> null;
        };
    }

    @Override
    public ObservableValue<String> secondaryText(com.solrirel.U7pDh4gn4SwUebk.model.ModelNode element) {
        return switch (element.getModelType()) {
            // Latent variables and the terms drawn as nodes show their comment (their results) as text; all others get null.
            case LATENT_VARIABLE, QUADRATIC_EFFECT, GAUSSIAN_COPULA -> element.commentProperty();
            default -> null;
        };
    }

    @Override
    public boolean isValidModel(ModelDocument doc) {
        return true;
    }

    // Adds the connection and, recursively, every connection that refers to it (ends at its dongle)
    private static void collectConnections(com.solrirel.U7pDh4gn4SwUebk.model.Connection link, LinkedHashSet<com.solrirel.U7pDh4gn4SwUebk.model.Connection> accumulator) {
        accumulator.add(link);
        link.getLabelAnchor().getLinks().forEach(next -> collectConnections(next, accumulator));
    }

    @Override
    public boolean hasDecorations() {
        return true;
    }
}
