/*
 * Supplies the GSCA editor rules: it turns dropped file names into command batches that add latent
 * and manifest variables and their connections, decides which node pairs and node-to-connection
 * links are allowed, builds one batch for the whole document, and widens a deletion. createItem
 * routes a drop on an existing node to createLatentBlock or createManifestBlock, while
 * createLatentItem builds a new latent variable. Each building method queues node commands before
 * the connections that use them, and then a marker and a selection for the latent variable.
 * applyDelete runs several passes against the visitor, so later passes see what earlier ones
 * added.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import com.solrirel.editor.model.connection.ConnectionFactory;

import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelQueries;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ModelRootPart;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PairBuilder;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.editor.licensing.NodeSelectionAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.crypto.DefaultStyleFactory;
import com.solrirel.licensing.actions.DragPayload;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing8.ConflictGroups;
import com.solrirel.editor.conflict.ConflictFormatter;
import com.solrirel.licensing8.QuadraticEffectStep;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.value.ObservableValue;

public class GscaModelFactory implements EditorBehavior {
    /**
     * Used by applyDelete's first pass to pick the nodes whose attached manifest variables may be
     * deleted along with them.
     */
    private static Set<ModelElementType> latentVariableTypes = Set.of(
        ModelElementType.GSCA_LATENT_VARIABLE
    );
    /**
     * Used by applyDelete's last pass to find the manifest-variable endpoints of copula and
     * quadratic-effect links.
     */
    private static Set<ModelElementType> manifestVariableTypes = Set.of(
        ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE
    );

    @Override
    public ModelElementType getDefaultType() {
        return ModelElementType.GSCA_LATENT_VARIABLE;
    }

    @Override
    public ToggleAction createItem(ModelDocument doc, ModelNode origin, DragPayload data) {
        // A drop on a latent variable adds indicators, a drop on a manifest variable renames it,
        // and any other node type yields null, meaning no action.
        return switch (origin.getModelType()) {
            case GSCA_LATENT_VARIABLE         -> createLatentBlock(doc, origin, data);
            case GSCA_STANDARD_MANIFEST_VARIABLE -> createManifestBlock(origin, data);
            default -> null;
        };
    }

    @Override
    public ToggleAction createLatentItem(ModelDocument doc, String lvName,
        DragPayload data, EditorTool tool) {

        // Nodes and connections are gathered in separate lists so that all node commands can be
        // queued ahead of every connection command.
        var batch   = new ArrayList<ModelNode>();
        var links   = new ArrayList<Connection>();

        var lv = ConnectionFactory.createNode(
            ModelElementType.GSCA_LATENT_VARIABLE, doc, lvName, data.getPosition());
        // The measurement type is fixed to reflective, which matches the latent-to-manifest
        // direction of every connection built in the loop below.
        lv.setMeasurementModelType(ModelType.REFLECTIVE);
        batch.add(lv);

        for (String ref : data.getFiles()) {
            // Every indicator is placed at the same drop position as the latent variable and is
            // named after its file entry.
            var mv = ConnectionFactory.createNode(
                ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE, doc, ref, data.getPosition());
            mv.setStyleName(ref);
            // Indicators take the latent variable's alignment and sort order, so they follow its
            // layout settings.
            mv.setIndicatorAlignment(lv.getIndicatorAlignment());
            mv.setIndicatorSortOrder(lv.getIndicatorSortOrder());
            batch.add(mv);
            links.add(ConnectionFactory.createConnection(lv, mv, doc));
        }

        // Two file names give two variable commands for the indicators plus one for the latent
        // variable, then two connection commands, a marker and a selection.
        var cmd = new ChangeSet(true);
        batch.forEach(e -> cmd.add(new VariableAction(doc, e)));
        links.forEach(l -> cmd.add(new AddConnectionCommand(doc, l)));
        cmd.add(new AddMarkerEdit(lv));
        cmd.add(new NodeSelectionAction(lv));
        return cmd;
    }

    /**
     * Only a GSCA latent variable may start here, and only onto an LV-to-LV or moderation
     * connection. The connection's anchor must not already be linked to it, and it may not moderate a
     * connection it is an endpoint of.
     */
    @Override
    public boolean canConnectToLatent(ModelNode from, Connection via, EditorTool tool) {
        if (from.getModelType() != ModelElementType.GSCA_LATENT_VARIABLE) return false;

        var validConnectionTypes = Set.of(
            ModelElementType.GSCA_CONNECTION_BETWEEN_LV_AND_LV,
            ModelElementType.CONNECTION_FOR_GSCA_MODERATION
        );

        if (!validConnectionTypes.contains(via.getModelType())) return false;
        // A node already linked to the connection's label anchor is rejected, so the same
        // moderation cannot be drawn twice.
        if (from.hasLinkWith(true, via.getLabelAnchor())) return false;
        return via.getSource() != from && via.getTarget() != from;
    }

    /**
     * Builds a moderation connection from the node to the anchor of the chosen connection. The
     * style sheet is created before the command is queued.
     */
    @Override
    public ToggleAction createConnectorItems(ModelNode from, Connection via, EditorTool tool) {
        var cmd = new ChangeSet(true);
        // The new connection gets its id from the document that owns the node, and its target is
        // the chosen connection's label anchor, not the connection itself.
        var moderation = new Connection(
            from.getParent().newUniqueId(),
            ModelElementType.CONNECTION_FOR_GSCA_MODERATION,
            from, via.getLabelAnchor()
        );
        DefaultStyleFactory.getInstance().createStyleSheet(
            from.getParent().getThemeType(), moderation, true, true);
        cmd.add(new AddConnectionCommand(from.getParent(), moderation));
        return cmd;
    }

    @Override
    public boolean canConnect(ModelNode first, ModelNode second, EditorTool tool) {
        // Checks run from cheapest to broadest: post-its, self links, existing links,
        // manifest-to-manifest pairs, then copula and quadratic-effect nodes, none of which may be
        // joined here.
        if (first.getModelType() == ModelElementType.POSTIT
            || second.getModelType() == ModelElementType.POSTIT) return false;
        if (first.equals(second)) return false;
        if (first.hasLinkWith(true, second)) return false;
        if (first.getModelType() == ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE
            && second.getModelType() == ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE) return false;

        var futureTypes = List.of(
            ModelElementType.QUADRATIC_EFFECT,
            ModelElementType.GAUSSIAN_COPULA
        );
        if (futureTypes.contains(first.getModelType())
            || futureTypes.contains(second.getModelType())) return false;

        return first != second;
    }

    @Override
    public ChangeSet createConnectionItems(ModelNode from, ModelNode to, EditorTool tool) {
        // A null tool falls back to the plain connection tool.
        var usedTool = tool != null ? tool : EditorTool.CONNECTION;
        // The connection is created in the source node's parent document, which also receives the
        // add command.
        var connection = ConnectionFactory.createConnection(from, to, from.getParent(), usedTool);
        var cmds = new ChangeSet(true);
        cmds.add(new AddConnectionCommand(from.getParent(), connection));
        return cmds;
    }

    @Override
    public boolean hasDecorations()             { return true; }

    @Override
    public boolean acceptsNames(ModelNode anchor, List<String> refs) {
        // Matches the drop handlers: a latent variable takes any number of names, while a manifest
        // variable takes exactly one, because createManifestBlock returns null for any other
        // count.
        return switch (anchor.getModelType()) {
            case GSCA_LATENT_VARIABLE           -> true;
            case GSCA_STANDARD_MANIFEST_VARIABLE -> refs.size() == 1;
            default                             -> false;
        };
    }

    @Override
    public Optional<ToggleAction> findGroupById(ModelDocument doc) {
        // One batch is built in a fixed order: the document root part, the measurement-model
        // changes for latent and manifest types, the manifest nodes, the latent variables linked
        // to manifest nodes, and the copula and quadratic-effect pairs, each pair named by its own
        // formatter.
        var batch = new ArrayList<ToggleAction>();

        batch.add(new ModelRootPart(doc));
        batch.addAll(MeasurementModelUtil.collectModelChanges(doc,
            ModelElementType.GSCA_LATENT_VARIABLE,
            ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE));

        batch.addAll(ModelQueries.findNodes(doc,
            new ModelElementType[]{ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE}));
        batch.addAll(ModelQueries.findLinkedNodes(doc,
            ModelElementType.GSCA_LATENT_VARIABLE,
            new ModelElementType[]{ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE}));

        batch.addAll(PairBuilder.buildMappedPairs(doc,
            ModelElementType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
            ConflictFormatter::formatConflict));

        batch.addAll(PairBuilder.buildMappedPairs(doc,
            ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
            QuadraticEffectStep::buildQuadraticName));

        // The result is never empty, since the root part is always present.
        return Optional.of(new ChangeSet(batch));
    }

    @Override
    public void applyDelete(ModelDocument doc, ModelVisitor visitor) {
        // First pass: for each node being deleted, an indicator of a latent variable goes too only
        // once every latent variable it belongs to is visited; an indicator shared by two latent
        // variables stays while only one of them is deleted.
        visitor.forEachNode(part -> {
            if (latentVariableTypes.contains(part.getModelType())) {
                part.neighbours(true, ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE)
                    .forEach(child -> {
                        var parents = child.neighbours(true,
                            ModelElementType.GSCA_LATENT_VARIABLE);
                        if (parents.stream().allMatch(visitor::isVisited))
                            visitor.addNode(child);
                    });
            }
            // All links of every deleted node are deleted with it.
            part.getLinks().forEach(visitor::visitConnection);
        });

        // Second pass: a manifest endpoint of a deleted connection goes too if that connection is
        // its only link or all its latent variables are visited; an empty neighbour list passes
        // allMatch, so an indicator with no latent variable is also removed.
        visitor.forEachConnection(conn -> {
            if (conn.getSource().getModelType() == ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE) {
                var manifest = conn.getSource();
                if (manifest.getLinks().size() == 1 ||
                    manifest.neighbours(true, ModelElementType.GSCA_LATENT_VARIABLE)
                        .stream().allMatch(visitor::isVisited))
                    visitor.addNode(manifest);
            }
            if (conn.getTarget().getModelType() == ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE) {
                var manifest = conn.getTarget();
                if (manifest.getLinks().size() == 1 ||
                    manifest.neighbours(true, ModelElementType.GSCA_LATENT_VARIABLE)
                        .stream().allMatch(visitor::isVisited))
                    visitor.addNode(manifest);
            }
        });

        // Connections that end at the label anchors of deleted connections, and those that end at
        // theirs, are gathered first and visited afterwards; the set drops duplicates reached by
        // more than one chain.
        var hiddenLinks = new LinkedHashSet<Connection>();
        visitor.forEachConnection(conn -> collectConnections(conn, hiddenLinks));
        hiddenLinks.forEach(visitor::visitConnection);

        // Last pass: a copula or quadratic-effect node is deleted when the visitor can link its
        // primary to every conflict peer, or accepts every one of its links.
        for (var special : doc.getVariablesOfRole(ModelElementType.GAUSSIAN_COPULA,
                                                  ModelElementType.QUADRATIC_EFFECT)) {
            var peers    = ConflictGroups.conflictsOf(special);
            var anchor   = ConflictGroups.primaryOf(special);
            // Empty peer or link lists satisfy allMatch, so a special node with no peers or no
            // links is always removed.
            boolean allPeersVisited   = peers.stream().allMatch(peer -> visitor.canLink(anchor, peer));
            boolean allLinksVisited   = special.getLinks().stream().allMatch(visitor::acceptsConnection);

            if (allPeersVisited || allLinksVisited) {
                visitor.addNode(special);
                // Removing a special node also removes each manifest variable at either end of its
                // links, and the links themselves.
                special.getLinks().forEach(link -> {
                    if (manifestVariableTypes.contains(link.getSource().getModelType()))
                        visitor.addNode(link.getSource());
                    if (manifestVariableTypes.contains(link.getTarget().getModelType()))
                        visitor.addNode(link.getTarget());
                    visitor.visitConnection(link);
                });
            }
        }
    }

    @Override
    public boolean isValidModel(ModelDocument doc) { return true; }

    @Override
    public ObservableValue<String> primaryText(ModelNode node) {
        // Manifest variables, post-its, copula and quadratic-effect nodes show their editable name
        // as primary text; other types get null.
        return switch (node.getModelType()) {
            case GSCA_STANDARD_MANIFEST_VARIABLE,
                 POSTIT, GAUSSIAN_COPULA, QUADRATIC_EFFECT -> node.nameProperty();
            default -> null;
        };
    }

    @Override
    public ObservableValue<String> secondaryText(ModelNode node) {
        return switch (node.getModelType()) {
            // Only latent variables show secondary text, which is their comment.
            case GSCA_LATENT_VARIABLE -> node.commentProperty();
            default -> null;
        };
    }

    /**
     * Adds one indicator per dropped file to an existing latent variable, unlike createLatentItem,
     * which also creates the variable.
     */
    private ToggleAction createLatentBlock(
        ModelDocument doc,
        ModelNode lv,
        DragPayload data
    ) {
        var newVariables = new ArrayList<ModelNode>();
        var newConnections = new ArrayList<Connection>();

        for (String filename : data.getFiles()) {
            var manifest = ConnectionFactory.createNode(
                ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE, doc, filename, data.getPosition());
            InfoProvider.attach(lv, manifest);
            manifest.setStyleName(filename);
            manifest.setIndicatorAlignment(lv.getIndicatorAlignment());
            manifest.setIndicatorSortOrder(lv.getIndicatorSortOrder());
            newVariables.add(manifest);
            
            // Formative indicators point to the LV, reflective ones are pointed to from the LV
            if (lv.getMeasurementModelType() == ModelType.FORMATIVE)
                newConnections.add(ConnectionFactory.createConnection(manifest, lv, doc));
            else 
                newConnections.add(ConnectionFactory.createConnection(lv, manifest, doc));
        }

        // Node commands come before connection commands, followed by the marker and the selection
        // of the latent variable, in the same order as createLatentItem.
        var cmds = new ChangeSet(true);
        newVariables.forEach(v -> cmds.add(new VariableAction(doc, v)));
        newConnections.forEach(c -> cmds.add(new AddConnectionCommand(doc, c)));
        cmds.add(new AddMarkerEdit(lv));
        cmds.add(new NodeSelectionAction(lv));
        return cmds;
    }

    private ToggleAction createManifestBlock(ModelNode container, DragPayload data) {
        // Only a single file name is accepted; zero or several give null, and no node is created
        // on this path.
        if (data.getFiles().size() != 1) return null;
        String filename = data.getFiles().get(0);
        var cmds = new ChangeSet(true);
        // The existing manifest variable's name, text and label are all bound to the one file
        // name.
        cmds.add(PropertyBinding.bindElementName(container, filename));
        cmds.add(PropertyBinding.bindElementText(container, filename));
        cmds.add(PropertyBinding.bindElementLabel(container, filename));
        return cmds;
    }

    /**
     * Depth-first: adds this connection, then every connection that refers to it (ends at its
     * dongle), and so on down the chain.
     */
    private static void collectConnections(Connection root, LinkedHashSet<Connection> accumulator) {
        accumulator.add(root);
        // Children are walked even when a connection is already in the set, which only removes
        // duplicates from the result; the order is a preorder walk.
        root.getLabelAnchor().getLinks().forEach(child -> collectConnections(child, accumulator));
    }
}
