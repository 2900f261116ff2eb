/*
 * Loads a diagram file through ModelXmlSupport and rebuilds it as a PLS ModelDocument. The
 * constructor creates latent-variable nodes and data-column nodes first, then ordinary
 * connections, then quadratic-effect nodes and moderating effects. Later steps find their nodes
 * through the shared nodes map, and they find existing latent-to-latent connections in the
 * document, so this order matters. The createNodeFor method is the one place that fills the map.
 */
package com.solrirel.codesigning;

import static java.lang.Boolean.TRUE;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.Point;
import com.solrirel.api.model.RoutingStyle;
import com.solrirel.api.model.SemModelType;

/**
 * Each instance converts one file, and callers read the result through getDocument once the
 * constructor has returned.
 */
public final class ApiException {

	private DiagramModel diagram;
	/**
	 * Maps each diagram endpoint to the node built for it. The constructor steps after node
	 * creation read it, and an endpoint with no created node yields null.
	 */
	private Map<ConnectionEndpoint, ModelNode> nodes = new HashMap<>();
	private ModelDocument document;

	public ApiException(String file) throws IOException {
		this.diagram = new ModelXmlSupport().load(file);
		document = ConnectionFactory.createContext(SemModelType.PLS);
		// The diagram's scale is written as the document version.
		document.setVersion(diagram.getScale());
		streamOf(LatentVariable.class).forEach(this::createLatentVariable);
		streamOf(DataColumnVariable.class).forEach(this::createDataColumnNode);
		
		// Connections that touch a manifest, moderating or quadratic endpoint are left out here,
		// so only links between already created nodes are drawn.
		diagram.collectConnectors().stream()
				.filter(connection -> !isSpecialConnection(connection))
				.forEach(this::addConnectionElement);
		
		// Quadratic and moderating effects come last because they attach to the label anchor of a
		// latent-to-latent connection that the pass above must already have added.
		streamOf(QuadraticEffectVariable.class).forEach(this::createQuadraticEffectNode);
		streamOf(ModeratingEffect.class).forEach(this::addModeratingEffect);
		
	}

	/**
	 * The check uses the exact runtime class with contains, so a subclass of a listed type is not
	 * treated as special.
	 */
	private boolean isSpecialConnection(Connection connection) {
		List<Class<?>> list = List.of(ManifestVariable2.class, ManifestVariable.class,
				ModeratingEffect.class, QuadraticEffectVariable.class);
		ConnectionEndpoint source = connection.getSource();
		ConnectionEndpoint target = connection.getTarget();
		return list.contains(source.getClass()) || list.contains(target.getClass());
	}
	
	public ModelDocument getDocument() {
		return document;
	}
	
	private void addConnectionElement(Connection connection) {
		ModelNode source = nodes.get(connection.getSource());
		com.solrirel.U7pDh4gn4SwUebk.model.Connection link = ConnectionFactory.createConnection(source,
				nodes.get(connection.getTarget()), document);

		// Each bendpoint is converted to an absolute point measured from the source node. A null
		// list becomes an empty list.
		List<Point> bendpoints = connection.getBendpoints() != null ? connection.getBendpoints().stream().map(
				bendpoint -> {
					return bendpointPosition(source, bendpoint);
				}).collect(Collectors.toList()) : Collections.emptyList();
				
		boolean isStraight = bendpoints.size() > 1;
		
		// Every link gets straight routing, no mark at the source and a filled arrow at the
		// target.
		link.setRoutingStyle(RoutingStyle.STRAIGHT);

		link.setSourceDecoration(ConnectionDecorationType.NONE);
		link.setTargetDecoration(ConnectionDecorationType.FILLED_ARROW);

		if (connection.getBorderColor() != null)
			link.setBorderColor(connection.getBorderColor());

		link.setFontBold(TRUE.equals(connection.getFontBold()));
		link.setFontItalic(TRUE.equals(connection.getFontItalic()));
		// A missing font size becomes 0, and a missing border width becomes 1.
		link.setFontSize(connection.getFontSize() != null ? connection.getFontSize().intValue() : 0);
		link.setBorderWidth(connection.getBorderWidth() != null ? connection.getBorderWidth().intValue() : 1);

		LabelNode labelNode = link.getLabel();
		labelNode.setFontBold(TRUE.equals(connection.getFontBold()));
		labelNode.setFontItalic(TRUE.equals(connection.getFontItalic()));
		
		if (connection.getFontSize() != null)
			labelNode.setFontSize(connection.getFontSize());
		if (connection.getInnerTextColor() != null)
			labelNode.setInnerTextColor(connection.getOuterTextColor());

		document.addGroup(link);
	}

	// bendpoint offsets are relative to the center of the node
	private Point bendpointPosition(ModelNode node, Bendpoint bendpoint) {
		double dx = bendpoint.getW1();
		double dy = bendpoint.getH1();
		double x = dx + (node.getX() + node.getWidth() / 2.0);
		double y = dy + (node.getY() + node.getHeight() / 2.0);
		return new Point(x, y);
	}

	private ModelNode addModeratingEffect(ModeratingEffect effect) {
		ModelNode moderatorNode = nodes.get(effect.getModeratorVariable());
		ModelNode sourceNode = nodes.get(effect.getSourceVariable());
		ModelNode targetNode = nodes.get(effect.getTargetVariable());
		// Picks the first latent-to-latent connection whose source and target are these exact node
		// objects, compared by reference.
		com.solrirel.U7pDh4gn4SwUebk.model.Connection link = document.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).stream()
				.filter(c -> c.getSource() == sourceNode).filter(c -> c.getTarget() == targetNode).findFirst()
				.orElse(null);
		// The moderator is joined to the label anchor of that path, not to either node.
		com.solrirel.U7pDh4gn4SwUebk.model.Connection moderation = ConnectionFactory.createConnection(ModelElementType.CONNECTION_FOR_PLS_MODERATION,
				moderatorNode, link.getLabelAnchor(), document);									
		document.addGroup(moderation);
		return null;
	}

	private ModelNode createQuadraticEffectNode(QuadraticEffectVariable variable) {
		ModelNode node = createNodeFor(variable, ModelElementType.QUADRATIC_EFFECT);
		// The folded flag controls whether the indicators are shown, and the indicators are sorted
		// alphabetically.
		node.setIndicatorVisible(variable.isFolded());
		node.setIndicatorAlignment(variable.getAlignment());
		node.setIndicatorSortOrder(IndicatorSortOrder.ALPHABETICALLY);
		ModelNode targetNode = nodes.get(variable.getTargetVariable());
		ModelNode sourceNode = nodes.get(variable.getSourceVariable());
		com.solrirel.U7pDh4gn4SwUebk.model.Connection link = document.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).stream()
				.filter(c -> c.getSource() == sourceNode).filter(c -> c.getTarget() == targetNode).findFirst()
				.orElse(null);
		com.solrirel.U7pDh4gn4SwUebk.model.Connection connection = ConnectionFactory.createConnection(
				ModelElementType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION, node,
				link.getLabelAnchor(), document);
		document.addGroup(connection);
		return node;
	}

	private ModelNode createDataColumnNode(DataColumnVariable column) {
		ModelNode node = createNodeFor(column, ModelElementType.STANDARD_MANIFEST_VARIABLE);
		// The column name becomes the node's style name, which is how the node is tied to its data
		// column.
		node.setStyleName(column.getColumnName());
		return node;
	}

	private ModelNode createLatentVariable(LatentVariable latent) {
		ModelNode node = createNodeFor(latent, ModelElementType.LATENT_VARIABLE);
		node.setIndicatorVisible(latent.isFolded());
		node.setIndicatorAlignment(latent.getAlignment());
		node.setIndicatorSortOrder(IndicatorSortOrder.ALPHABETICALLY);
		// A latent variable is formative if its flag is set, and reflective otherwise.
		node.setMeasurementModelType(latent.isFormative() ? ModelType.FORMATIVE : ModelType.REFLECTIVE);
		// Reliability and weighting mode are stored on the label style rather than on the node.
		node.updateLabelStyle(style -> {
			style.setReliability(latent.getReliability());
			style.setMeasurementModelWeightingMode(latent.getMeasurementModelWeightingMode());
		});
		return node;
	}

	/**
	 * Shared by every node kind: it copies caption, geometry, colours and fonts from the endpoint,
	 * and then registers the node.
	 */
	private ModelNode createNodeFor(ConnectionEndpoint endpoint, ModelElementType type) {
		ModelNode node = ConnectionFactory.createNode(type, document, endpoint.getCaption());
		node.setCaption(endpoint.getCaption());
		// A null, empty or whitespace-only description falls back to the caption.
		node.setName(StringUtils.isBlank(endpoint.getDescription()) ? endpoint.getCaption() : 
			endpoint.getDescription());
		node.setBounds(endpoint.getLocationX(), endpoint.getLocationY(), endpoint.getWidth(), endpoint.getHeight());				
		if (endpoint.getBackgroundColor() != null)
			node.setBackgroundColor(endpoint.getBackgroundColor());
		if (endpoint.getBorderColor() != null)
			node.setBorderColor(endpoint.getBorderColor());
		if (endpoint.getInnerTextColor() != null)
			node.setInnerTextColor(endpoint.getInnerTextColor());
		node.setFontBold(TRUE.equals(endpoint.getFontBold()));
		node.setFontItalic(TRUE.equals(endpoint.getFontItalic()));
		// A missing font size becomes 0, as for connections.
		node.setFontSize(endpoint.getFontSize() != null ? endpoint.getFontSize().intValue() : 0);
		if (endpoint.getBorderWidth() != null)
			node.setBorderWidth(endpoint.getBorderWidth());
		
		ExternalLabel externalLabel = node.getExternalLabel();
		// Some node types may have no external label, so its styling is skipped when it is null.
		if (externalLabel != null) {
			externalLabel.setFontBold(TRUE.equals(endpoint.getFontBold()));
			externalLabel.setFontItalic(TRUE.equals(endpoint.getFontItalic()));
			externalLabel.setFontSize(endpoint.getFontSize() != null ? endpoint.getFontSize().intValue() : 0);
			if (endpoint.getInnerTextColor() != null)
				externalLabel.setInnerTextColor(endpoint.getOuterTextColor());			
		}
		// The node is added to the document and the map together, so the connection steps can
		// resolve it later.
		document.addVariable(node);
		// store mapping
		this.nodes.put(endpoint, node);
		return node;
	}

	private <E> Stream<E> streamOf(Class<E> c) {
		// Keeps instances of the given type, subclasses included, in the diagram's element order.
		return this.diagram.getElements().stream().filter(c::isInstance).map(c::cast);
	}

}
