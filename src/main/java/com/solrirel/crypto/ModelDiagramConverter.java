/*
 * Builds an editable ModelDocument from a stored DiagramModel. convert first copies document-wide
 * settings, with fallback defaults for missing values. It then builds nodes and connections in two
 * passes: it creates an empty object for each id in insertion-ordered maps, and only then fills
 * each one, so a connection may refer to any node or connection regardless of its place in the
 * stored lists. After nodes and then connections are added to the document, missing measurement
 * settings get defaults, and version-dependent fixes adjust documents saved by older versions. The
 * id maps are instance fields that convert fills and never clears.
 */
package com.solrirel.crypto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javafx.collections.ObservableSet;
import javafx.geometry.Point2D;

import com.solrirel.api.legacy.StyleRegistry;
import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.DiagramModel;
import com.solrirel.api.model.IndicatorFilter;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.IndicatorSortOrder2;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.NodeLabel;
import com.solrirel.api.model.StoredConnection;
import com.solrirel.api.model.StoredMetaInformation;
import com.solrirel.api.model.StoredNode;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.licensing9.Translation;
import com.solrirel.editor.conflict.ConflictFormatter;
import com.solrirel.licensing8.ConflictGroups;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelStyle;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;

public class ModelDiagramConverter {

    /**
     * Set by convert and read by the helper methods, so they are only valid during or after a
     * convert call.
     */
    private DiagramModel model;
    private ModelDocument editor;

    /**
     * Insertion order keeps nodes and connections in their stored order when they are added to the
     * document.
     */
    private Map<UUID, ModelNode> nodesById = new LinkedHashMap<>();
    private Map<UUID, Connection> connectionsById = new LinkedHashMap<>();

    public ModelDocument convert(DiagramModel model) {
        this.model = model;
        editor = ConnectionFactory.createContext(this.model.getEditorType());
        if (this.model.getVersion() != null) {
            editor.setVersion(this.model.getVersion());
        }

        Double zoom = this.model.getZoom();
        // A null or too-small zoom falls back to 100: a stored 5.0 becomes 100.0, while 50.0 is
        // kept.
        this.editor.setZoom(zoom == null || zoom < 10.0 ? 100.0 : zoom);
        this.editor.setRowLimit(this.model.getGridSize() != null ? this.model.getGridSize() : 10);
        // A null flag counts as false. Special markers map to showLabels, and snap-to-grid maps to
        // showValues.
        this.editor.setShowLabels(Boolean.TRUE.equals(this.model.getShowSpecialMarkers()));
        this.editor.setShowValues(Boolean.TRUE.equals(this.model.getSnapToGrid()));
        this.editor.setNameInReport(this.model.getNameInReport() != null ? this.model.getNameInReport() : Translation.Report_graphic.translation());
        this.editor.setThemeType(this.model.getThemeType());
        this.editor.setIndicatorSortOrder(this.model.getIndicatorSortOrder() != null ? this.model.getIndicatorSortOrder() : IndicatorSortOrder2.BY_INDEX_ASC);
        this.editor.setIndicatorFilter(this.model.getIndicatorFilter() != null ? this.model.getIndicatorFilter() : IndicatorFilter.SHOW_ALL);
        this.editor.setDataFileId(this.model.getDataFileId());

        // The first pass registers every node before any is filled, and the same pattern is used
        // for connections below.
        if (this.model.getNodes() != null) {
            this.model.getNodes()
                    .forEach(storedNode -> this.nodesById.put(storedNode.getId(), new ModelNode(storedNode.getId(), storedNode.getModelType())));
            this.model.getNodes()
                    .forEach(storedNode -> applyNode(storedNode, this.nodesById.get(storedNode.getId())));
        }
        if (this.model.getConnections() != null) {
            this.model.getConnections()
                    .forEach(storedConnection -> this.connectionsById.put(storedConnection.getId(), new Connection(storedConnection.getId(), storedConnection.getModelType(), null, null)));
            this.model.getConnections()
                    .forEach(storedConnection -> applyConnection(storedConnection, this.connectionsById.get(storedConnection.getId())));
        }

        // Elements are added only after they are fully filled.
        this.nodesById.values()
                .forEach(this.editor::addVariable);

        this.connectionsById.values()
                .forEach(this.editor::addGroup);
        // applyDefaults queries the document by role, so it must run after the nodes are added.
        // The legacy fixes run last, so they see the defaults.
        applyDefaults();
        applyLegacyFixes();
        return this.editor;
    }

    private void applyLegacyFixes() {
        // Documents older than 4.097 get this fixed background color instead of their stored one.
        if (isSavedBefore(4.097)) {
            this.editor.setBackgroundColor("#FFFFFF00");
        } else {
            this.editor.setBackgroundColor(this.model.getBackgroundColor());
        }

        // a Gaussian copula with several links gets one extra copula node per additional link
        if (isSavedBefore(4.109)) {
            // For a copula with n links, the first link stays and each of the other n − 1 gets its
            // own new copula node. Three links, for example, yield two new nodes, each placed 10
            // units right of the original at the same y.
            this.editor.getVariablesOfRole(ModelElementType.GAUSSIAN_COPULA)
                    .forEach(gaussianCopula -> {
                        ObservableSet<Connection> links = gaussianCopula.getLinks();
                        if (links.size() > 1) {
                            links.stream()
                                    .skip(1)
                                    .forEach(link -> {
                                        ModelNode newGc = ConnectionFactory.createNode(ModelElementType.GAUSSIAN_COPULA, this.editor, "", new Point2D(gaussianCopula.getPosition().getX(), gaussianCopula.getPosition().getY()));
                                        newGc.setBounds(gaussianCopula.getBounds()
                                                .withPosition(gaussianCopula.getX() + gaussianCopula.getWidth() + 10, gaussianCopula.getY()));
                                        newGc.setName("GC");
                                        newGc.setIndicatorAlignment(AlignmentPosition.RIGHT);
                                        newGc.setIndicatorVisible(false);
                                        this.editor.addVariable(newGc);
                                        // The link is detached, given the new copula as its
                                        // source, and reattached, which moves it away from the
                                        // original copula.
                                        link.disconnect();
                                        link.setSource(newGc);
                                        link.connect();
                                        // Exactly one conflict is expected, but the assert is only
                                        // checked when assertions are enabled. The caption is
                                        // formatted from the primary node and that conflict.
                                        List<?> conflicts = ConflictGroups.conflictsOf(newGc);
                                        ModelNode primaryNode = ConflictGroups.primaryOf(newGc);
                                        assert conflicts.size() == 1;
                                        newGc.setCaption(ConflictFormatter.formatConflict(primaryNode, (ModelNode) conflicts.get(0)));
                                    });
                        }
                    });
        }

        // The theme match is evaluated on the document after the copula fix.
        boolean matchesTheme = StyleRegistry.getInstance()
                .matchesTheme(this.editor);
        // older files that still match their theme get the theme's styles applied again
        if (isSavedBefore(4.110) && matchesTheme) {
            DefaultStyleFactory.getInstance()
                    .createStyleSheet(editor.getThemeType(), editor.flattenElements(), false, false);
        }
    }

    /** Whether the document was saved before the given version; a document without one was. */
    private boolean isSavedBefore(double version) {
        // Comparison is numeric on doubles. For example, version 4.1 counts as saved before 4.109
        // and 4.110 but not before 4.097.
        return this.model.getVersion() == null || this.model.getVersion() < version;
    }

    /**
     * Values are filled only where they are still null, so settings read from the file are kept.
     * Latent variables default to reliability 1.0 and automatic weighting; nodes with the LV
     * characteristic default to alphabetical indicator order and left alignment.
     */
    private void applyDefaults() {
        for (ModelNode variable : this.editor.getVariablesOfRole(ModelElementType.LATENT_VARIABLE)) {
            LabelStyle labelStyle = variable.getLabelStyle();
            if (labelStyle.getReliability() == null) {
                labelStyle.setReliability(1.0);
            }
            if (labelStyle.getMeasurementModelWeightingMode() == null) {
                labelStyle.setMeasurementModelWeightingMode(AlgorithmMode.AUTOMATIC);
            }
        }
        for (ModelNode node : this.editor.getVariablesWithCharacteristic(ModelCharacteristic.LV)) {
            if (node.getIndicatorSortOrder() == null) {
                node.setIndicatorSortOrder(IndicatorSortOrder.ALPHABETICALLY);
            }
            if (node.getIndicatorAlignment() == null) {
                node.setIndicatorAlignment(AlignmentPosition.LEFT);
            }
        }
    }

    private void applyMeasurementMeta(StoredMetaInformation metaInfo, LabelStyle labelStyle) {
        // With no meta information the label style is left as it is, and applyDefaults later fills
        // its nulls. Meta information holding null values also writes nulls, which are filled the
        // same way.
        if (metaInfo == null) {
            return;
        }

        labelStyle.setReliability(metaInfo.getReliability());
        labelStyle.setMeasurementModelWeightingMode(metaInfo.getMeasurementModelWeightingMode());
    }

    private void applyConnection(StoredConnection storedConnection, Connection connection) {
        // an end point may be a node or another connection
        Function<UUID, ModelNode> resolver = uuid -> {
            if (this.nodesById.containsKey(uuid)) {
                return this.nodesById.get(uuid);
            }
            assert this.connectionsById.containsKey(uuid);
            return this.connectionsById.get(uuid).getLabelAnchor();
        };

        ModelNode sourceNode = resolver.apply(storedConnection.getSourceId());
        ModelNode targetNode = resolver.apply(storedConnection.getTargetId());
        assert sourceNode != null;
        assert targetNode != null;

        connection.setSource(sourceNode);
        connection.setTarget(targetNode);

        // Bend points are appended to the connection's point list; null means none.
        if (storedConnection.getBendpointOffsets() != null) {
            connection.getPoints()
                    .addAll(storedConnection.getBendpointOffsets());
        }
        connection.setLineStyle(storedConnection.getLineStyle());
        connection.setRoutingStyle(storedConnection.getRoutingStyle());
        connection.setSourceDecoration(storedConnection.getSourceDecoration());
        connection.setTargetDecoration(storedConnection.getTargetDecoration());

        connection.setExternalLabelPosition(storedConnection.getExternalLabelPosition());

        connection.setBackgroundColor(storedConnection.getBackgroundColor());
        connection.setBorderColor(storedConnection.getBorderColor());
        connection.setBorderWidth(storedConnection.getBorderWidth());
        connection.setFontBold(storedConnection.getFontBold());
        connection.setFontItalic(storedConnection.getFontItalic());
        connection.setFontSize(storedConnection.getFontSize());
        connection.setInnerTextColor(storedConnection.getInnerTextColor());

        // The stored constraint and start value are text, which ConfigValue.ofText converts for
        // the top and bottom slots.
        connection.setTopConnection(ConfigValue.ofText(storedConnection.getConstraint()));
        connection.setBottomConnection(ConfigValue.ofText(storedConnection.getStartValue()));

        connection.setGenericIndicatorApproach(storedConnection.getGenericIndicatorApproach());

        NodeLabel storedLabel = storedConnection.getStoredConnectionLabel();
        if (storedLabel != null) {
            // The label is styled only through withLabelNode. Its font flags are passed as stored,
            // including null, unlike node labels, where null becomes false.
            connection.withLabelNode(label -> {
                label.setX(storedLabel.getOffset().getX());
                label.setY(storedLabel.getOffset().getY());
                label.setBackgroundColor(storedLabel.getBackgroundColor());
                label.setBorderColor(storedLabel.getBorderColor());
                label.setBorderWidth(storedLabel.getBorderWidth());
                label.setFontBold(storedLabel.getFontBold());
                label.setFontItalic(storedLabel.getFontItalic());
                label.setFontSize(storedLabel.getFontSize());
                label.setInnerTextColor(storedLabel.getTextColor());
            });
        }
    }

    private void applyNode(StoredNode storedNode, ModelNode node) {
        node.setShape(storedNode.getShape());
        // Bounds come from the stored x, y, width and height in that order.
        node.setBounds(storedNode.getX(), storedNode.getY(), storedNode.getWidth(), storedNode.getHeight());

        node.setExternalLabelPosition(storedNode.getExternalLabelPosition());

        node.setCaption(storedNode.getCaption());
        // The stored description becomes the node's name, while the caption is copied as is.
        node.setName(storedNode.getDescription());

        NodeLabel storedLabel = storedNode.getStoredNodeLabel();
        if (storedLabel != null) {
            // A null bold, italic or underline flag becomes false through Boolean.TRUE.equals.
            node.whenExternalLabel(label -> {
                label.setOffsetX(storedLabel.getOffset().getX());
                label.setOffsetY(storedLabel.getOffset().getY());
                label.setBackgroundColor(storedLabel.getBackgroundColor());
                label.setBorderColor(storedLabel.getBorderColor());
                label.setBorderWidth(storedLabel.getBorderWidth());
                label.setFontBold(Boolean.TRUE.equals(storedLabel.getFontBold()));
                label.setFontItalic(Boolean.TRUE.equals(storedLabel.getFontItalic()));
                label.setFontUnderlined(Boolean.TRUE.equals(storedLabel.getFontUnderlined()));
                label.setFontSize(storedLabel.getFontSize());
                label.setInnerTextColor(storedLabel.getTextColor());
            });
        }

        // Indicator visibility is taken directly from the stored folded flag.
        node.setIndicatorVisible(storedNode.isFolded());
        // Missing alignment and sort order default to left and alphabetical. These match the
        // defaults in applyDefaults.
        node.setIndicatorAlignment(storedNode.getIndicatorAlignment() != null ? storedNode.getIndicatorAlignment() : AlignmentPosition.LEFT);
        node.setIndicatorSortOrder(storedNode.getIndicatorSortOrder() != null ? storedNode.getIndicatorSortOrder() : IndicatorSortOrder.ALPHABETICALLY);

        // Without a stored margin, 20 is used.
        node.setMargin(storedNode.getMargin() != null ? storedNode.getMargin() : 20);

        node.setBackgroundColor(storedNode.getBackgroundColor());
        node.setBorderColor(storedNode.getBorderColor());
        node.setFontBold(Boolean.TRUE.equals(storedNode.getFontBold()));
        node.setFontItalic(Boolean.TRUE.equals(storedNode.getFontItalic()));
        node.setFontUnderlined(Boolean.TRUE.equals(storedNode.getFontUnderlined()));
        node.setFontSize(storedNode.getFontSize());
        node.setInnerTextColor(storedNode.getInnerTextColor());
        node.setBorderWidth(storedNode.getBorderWidth());

        // Meta information reaches the label style through the node's update callback. The
        // measurement model type defaults to MIXED.
        node.updateLabelStyle(labelStyle -> applyMeasurementMeta(storedNode.getStoredMetaInformation(), labelStyle));
        node.setMeasurementModelType(storedNode.getMeasurementModelType() != null ? storedNode.getMeasurementModelType() : ModelType.MIXED);
        node.setStyleName(storedNode.getIndicator());

        // The four text values fill the four slots: variance goes on top, start value at the
        // bottom, mean on the left and mean start value on the right.
        node.setTopConnection(ConfigValue.ofText(storedNode.getVariance()));
        node.setBottomConnection(ConfigValue.ofText(storedNode.getStartValue()));
        node.setLeftConnection(ConfigValue.ofText(storedNode.getMean()));
        node.setRightConnection(ConfigValue.ofText(storedNode.getMeanStartValue()));
    }

}
