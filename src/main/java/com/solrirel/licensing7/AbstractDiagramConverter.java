package com.solrirel.licensing7;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.SemModelType;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.crypto.DefaultStyleFactory;

/**
 * Baseclass for diagram conversion
 *
 */
abstract public class AbstractDiagramConverter {

	/**
	 * which type should be converted to what type
	 */
	private Map<ModelElementType, ModelElementType> typeMapping;

	/**
	 * type of original model
	 */
	private SemModelType sourceType;

	/**
	 * type of converted model
	 */
	private SemModelType targetType;

	/**
	 * target diagram that the conversion copies elements into
	 */
	private ModelDocument convertedDiagram;

	/**
	 * mapping from original nodes to converted nodes
	 */
	private Map<UUID, ModelNode> nodeMap = new LinkedHashMap<>();

	/**
	 * mapping from original connections to converted connections
	 */
	private Map<UUID, Connection> connectionMap = new LinkedHashMap<>();

	/**
	 * true: shared styled manifest variable nodes get a copy per further
	 * connection; false: nodes with the same style name are merged
	 */
	private boolean groupNodes;

	/**
	 * Construct the converter
	 *
	 * @param sourceType
	 *            type of original model
	 * @param targetType
	 *            type of converted model
	 * @param typeMapping
	 *            which type should be converted to what type
	 * @param groupNodes
	 *            group nodes
	 */
	AbstractDiagramConverter(final SemModelType sourceType, final SemModelType targetType,
			final Map<ModelElementType, ModelElementType> typeMapping, final boolean groupNodes) {
		super();
		this.sourceType = sourceType;
		this.targetType = targetType;
		this.typeMapping = typeMapping;
		this.groupNodes = groupNodes;
	}

	/**
	 * Converts the given diagram into a diagram of the target type
	 *
	 * @param originalDiagram
	 *            diagram to convert
	 * @return the converted diagram
	 */
	public final ModelDocument convert(final ModelDocument originalDiagram) {
		// Checked only when the JVM runs with assertions enabled; otherwise a diagram of another
		// type is converted without complaint.
		assert sourceType == originalDiagram.getEditorType();

		// Create a new document for the converted diagram
		convertedDiagram = ConnectionFactory.createContext(targetType);
		// The theme must be set before any connection is copied, because copyConnection styles
		// each new connection with the converted diagram's theme.
		convertedDiagram.setThemeType(originalDiagram.getThemeType());
		convertedDiagram.setDataFileId(originalDiagram.getDataFileId());

		// First copy all nodes
		var nodeTypes = typeMapping.keySet().stream().filter(ModelElementType::isNodeType)
				.toArray(ModelElementType[]::new);
		var connectionTypes = typeMapping.keySet().stream().filter(ModelElementType::isConnectionType)
				.toArray(ModelElementType[]::new);

		// Nodes go first, because copyConnection finds both ends in nodeMap by original node id.
		// Node types absent from typeMapping are not copied at all.
		originalDiagram.streamVariablesOfRole(nodeTypes)
				.forEach(node -> copyNode(node, typeMapping.get(node.getModelType())));

		// Connections depend on the node structure
		// A connection attached to another connection must come after its parent
		var connections = originalDiagram.getGroupsByRoles(connectionTypes);
		var orderedConnections = new ArrayList<Connection>();

		// Work queue: a connection with a parent is appended only once its parent is already
		// ordered; otherwise it goes to the back to retry. Example: [B child of A, A] puts B back,
		// places A, then appends B, giving [A, B].
		while (!connections.isEmpty()) {
			var connection = connections.remove(0);
			if (!connection.isDongleConnection()) {
				// Inserting at the front keeps every parentless connection ahead of all attached
				// ones already in the list.
				orderedConnections.add(0, connection);
			} else {
				if (orderedConnections.contains(connection.findDongleLink())) {
					orderedConnections.add(connection);
				} else if (connections.contains(connection.findDongleLink())) {
					connections.add(connection);
				}
			}
		}

		// copyConnection looks up the converted parent in connectionMap, so this order is
		// required.
		orderedConnections.forEach(connection -> copyConnection(connection, typeMapping.get(connection.getModelType())));

		// nodes replaced by another node; they are left out of the diagram
		var duplicateNodes = new ArrayList<ModelNode>();
		if (groupNodes) {
			// give every further connection of a shared node its own copy
			var groupNodes = nodeMap.values().stream()
					.filter(n -> n.getModelType().hasCharacteristic(ModelCharacteristic.MV))
					.filter(n -> n.getStyleName() != null).collect(Collectors.toList());
			// Holds nodes whose first connection has been seen; that connection keeps the node.
			var existingNodes = new HashSet<ModelNode>();
			// Example: a node with connections c1, c2 and c3 keeps c1, while c2 and c3 each get a
			// new copy of the node.
			groupNodes.forEach(node -> connectionMap.values().stream()
					.filter(connection -> (connection.getSource() == node
							|| connection.getTarget() == node))
					.forEach(connection -> {

						if (!existingNodes.contains(node)) {
							existingNodes.add(node);
						} else {

							// The copy is registered in nodeMap under its own id, so every copy is
							// added to the diagram below.
							var newNode = copyNode(node, node.getModelType());
							nodeMap.put(newNode.getId(), nodeMap.remove(node.getId()));
							newNode.setBounds(node.getBounds());
							if (connection.getSource() == node) {
								connection.setSource(newNode);
							} else {
								connection.setTarget(newNode);
							}
						}

					}));
		} else {
			// merge nodes with the same style name into the first one

			nodeMap.values().stream().filter(n -> n.getModelType().hasCharacteristic(ModelCharacteristic.MV))
					.filter(n -> n.getStyleName() != null)
					.collect(Collectors.groupingBy(ModelNode::getStyleName)).values().stream()
					.filter(ng -> ng.size() > 1).forEach(nodeGroup -> {
						// The primary is the node that comes first in the original diagram.
						var primaryNode = nodeGroup.get(0);
						nodeGroup.stream().skip(1).forEach(node -> {
							connectionMap.values().forEach(connection -> {
								if (connection.getSource() == node) {
									connection.setSource(primaryNode);
								}
								if (connection.getTarget() == node) {
									connection.setTarget(primaryNode);
								}
							});
							// A rewired node is kept out of the diagram at the add step below.
							duplicateNodes.add(node);
						});
					});
		}

		// Add nodes and connections to diagram after structure is complete
		nodeMap.values().stream().filter(n -> !duplicateNodes.contains(n)).forEach(convertedDiagram::addVariable);
		connectionMap.values().forEach(convertedDiagram::addGroup);

		// Activate the toggle actions of the target type in this order
		targetType.behavior().findGroupById(convertedDiagram)
				.ifPresent(ToggleAction::activate);
		targetType.behavior().findSecondaryToggleAction(convertedDiagram)
				.ifPresent(ToggleAction::activate);

		// Runs after the toggle actions and before styling, so elements added here are styled too.
		postProcess(convertedDiagram);

		// Style elements
		var changeSet = new ChangeSet();
		var theElements = convertedDiagram.flattenElements();
		if (theElements.isEmpty() || (theElements.size() == 1
				&& theElements.get(0).getModelType() == ModelElementType.ROOT)) {
			theElements.addAll(convertedDiagram.flattenElements());
		}
		var currentStyle = DefaultStyleFactory.getInstance().createStyleSheet(theElements, PathColorScheme.DEFAULT,
				true, true);
		changeSet.add(currentStyle);
		// The style sheet takes effect only when the change set is applied.
		changeSet.execute();

		return convertedDiagram;
	}

	/**
	 * Allows the target diagram to be manipulated before the conversion process
	 * finishes
	 * 
	 * @param targetDiagram
	 *            diagram converted into
	 */
	protected void postProcess(ModelDocument targetDiagram) {

	}

	/**
	 * Copy a node into the target model.
	 *
	 * @param node
	 *            node of original model
	 * @param targetType
	 *            target model node type
	 * @return clone of the original node
	 */
	private ModelNode copyNode(ModelNode node, ModelElementType targetType) {
		// The node is created in the converted diagram, and its layout and style are copied field
		// by field.
		final ModelNode newNode = ConnectionFactory.createNode(targetType, convertedDiagram, node.getName());

		newNode.setBounds(node.getX(), node.getY(), node.getWidth(), node.getHeight());
		newNode.setName(node.getName());
		newNode.setCaption(node.getCaption());
		newNode.setIndicatorAlignment(node.getIndicatorAlignment());
		newNode.setIndicatorSortOrder(node.getIndicatorSortOrder());
		newNode.setExternalLabelPosition(
				node.getExternalLabelPosition() != null ? node.getExternalLabelPosition().copy() : null);
		newNode.setIndicatorVisible(node.getIndicatorVisible());
		newNode.setMargin(node.getMargin());
		newNode.setBackgroundColor(node.getBackgroundColor());
		newNode.setShape(node.getShape());
		newNode.setBorderWidth(node.getBorderWidth());
		newNode.setBorderColor(node.getBorderColor());
		newNode.setFontBold(node.getFontBold());
		newNode.setFontItalic(node.getFontItalic());
		newNode.setFontSize(node.getFontSize());
		newNode.setFontUnderlined(node.getFontUnderlined());
		newNode.setInnerTextColor(node.getInnerTextColor());
		newNode.setStyleName(node.getStyleName());

		// When the original has a label, newNode.getExternalLabel() is dereferenced, so the new
		// node must already come with one.
		ExternalLabel externalLabel = node.getExternalLabel();
		if (externalLabel != null) {
			newNode.getExternalLabel().setBackgroundColor(externalLabel.getBackgroundColor());
			newNode.getExternalLabel().setBorderWidth(externalLabel.getBorderWidth());
			newNode.getExternalLabel().setBorderColor(externalLabel.getBorderColor());
			newNode.getExternalLabel().setFontBold(externalLabel.getFontBold());
			newNode.getExternalLabel().setFontItalic(externalLabel.getFontItalic());
			newNode.getExternalLabel().setFontSize(externalLabel.getFontSize());
			newNode.getExternalLabel().setFontUnderlined(externalLabel.getFontUnderlined());
			newNode.getExternalLabel().setInnerTextColor(externalLabel.getInnerTextColor());
			newNode.getExternalLabel().setOffsetX(externalLabel.getOffsetX());
			newNode.getExternalLabel().setOffsetY(externalLabel.getOffsetY());
		}

		// Keyed by the id of the node passed in; a later copy of the same node replaces the
		// earlier entry.
		nodeMap.put(node.getId(), newNode);

		return newNode;
	}

	/**
	 * Copies a connection into the target model. Its ends must already be in nodeMap, and a parent
	 * connection must already be in connectionMap.
	 */
	private Connection copyConnection(final Connection origConn, final ModelElementType targetType) {
		Connection newConn;
		ModelNode sourceNode = origConn.getSource();
		ModelNode targetNode = origConn.getTarget();
		if (origConn.isDongleConnection()) {
			// connection attached to another connection: use the dongle of the
			// converted parent connection

			Connection parentTupleReference = connectionMap.get(origConn.findDongleLink().getId());
			// The end that is a DONGLE in the original is replaced by the dongle of the converted
			// parent; the other end is mapped by id.
			if (sourceNode.getModelType() == ModelElementType.DONGLE) {
				newConn = new Connection(convertedDiagram.newUniqueId(), targetType, parentTupleReference.getLabelAnchor(),
						nodeMap.get(targetNode.getId()));
			} else {
				newConn = new Connection(convertedDiagram.newUniqueId(), targetType, nodeMap.get(sourceNode.getId()),
						parentTupleReference.getLabelAnchor());
			}
		} else {
			// ordinary connection
			newConn = ConnectionFactory.createConnection(nodeMap.get(sourceNode.getId()), nodeMap.get(targetNode.getId()),
					convertedDiagram);
		}

		// The default style is applied first so that the values copied below override it.
		DefaultStyleFactory.getInstance().createStyleSheet(convertedDiagram.getThemeType(), newConn, true, true);

		// Copy layout and style from the original connection
		newConn.setExternalLabelPosition(origConn.getExternalLabelPosition() != null
				? origConn.getExternalLabelPosition().copy()
				: null);
		newConn.setBorderWidth(origConn.getBorderWidth());
		newConn.setBorderColor(origConn.getBorderColor());
		newConn.setFontBold(origConn.getFontBold());
		newConn.setFontItalic(origConn.getFontItalic());
		newConn.setFontSize(origConn.getFontSize());
		newConn.setFontUnderlined(origConn.getFontUnderlined());
		newConn.setLineStyle(origConn.getLineStyle());
		newConn.setInnerTextColor(origConn.getInnerTextColor());
		newConn.setRoutingStyle(origConn.getRoutingStyle());
		newConn.setSourceDecoration(origConn.getSourceDecoration());
		newConn.setTargetDecoration(origConn.getTargetDecoration());
		// Bendpoints are copied in order, each as its own copy.
		for (int i = 0; i < origConn.getPoints().size(); i++) {
			newConn.addPoint(i, origConn.getPoints().get(i).copy());
		}

		LabelNode labelNode = origConn.getLabel();
		if (labelNode != null) {
			// As in copyNode, the new connection must come with a label whenever the original has
			// one.
			newConn.getLabel().setBackgroundColor(labelNode.getBackgroundColor());
			newConn.getLabel().setBorderWidth(labelNode.getBorderWidth());
			newConn.getLabel().setBorderColor(labelNode.getBorderColor());
			newConn.getLabel().setFontBold(labelNode.getFontBold());
			newConn.getLabel().setFontItalic(labelNode.getFontItalic());
			newConn.getLabel().setFontSize(labelNode.getFontSize());
			newConn.getLabel().setFontUnderlined(labelNode.getFontUnderlined());
			newConn.getLabel().setInnerTextColor(labelNode.getInnerTextColor());
			newConn.getLabel().setX(labelNode.getX());
			newConn.getLabel().setY(labelNode.getY());
		}

		// Registering the connection lets attached child connections find it as their parent.
		connectionMap.put(origConn.getId(), newConn);

		return newConn;
	}

}
