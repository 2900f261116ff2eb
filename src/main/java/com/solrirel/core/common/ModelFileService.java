/*
 * Saves a ModelDocument by mapping it to a DiagramModel and writing that as JSON bytes. Loading
 * reads the JSON back into a DiagramModel and converts it with ModelDiagramConverter. toDiagram
 * builds the stored form: toStoredNode maps every variable and toStoredConnection every group, and
 * both hand their labels to toStoredLabel. duplicate runs the same round trip without touching the
 * disk. Input and output failures go to ErrorReporter and come back as false or null, not as
 * exceptions.
 */
package com.solrirel.core.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.DiagramModel;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.NodeLabel;
import com.solrirel.api.model.StoredConnection;
import com.solrirel.api.model.StoredMetaInformation;
import com.solrirel.api.model.StoredNode;
import com.solrirel.crypto.JsonUtils;
import com.solrirel.crypto.ModelDiagramConverter;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelStyle;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;

/**
 * Reads and writes model files. A model file holds a {@link DiagramModel} as JSON; reading it
 * builds the document through {@link ModelDiagramConverter}.
 */
public class ModelFileService {

	/**
	 * One shared instance; the class has no fields, so callers share no state through it.
	 */
	private static final ModelFileService INSTANCE = new ModelFileService();

	public static ModelFileService getInstance() {
		return INSTANCE;
	}

	/**
	 * Writes the model to the file.
	 * 
	 * @param clearModified <code>true</code> to mark the model as saved (not modified) after
	 *            writing it.
	 * @return <code>true</code> if the file was written.
	 */
	public boolean save(ModelDocument model, Path file, boolean clearModified) {
		try {
			// Files.write with no options creates the file or truncates an existing one before
			// writing.
			Files.write(file, JsonUtils.toJsonBytes(toDiagram(model)));
		} catch (IOException e) {
			ErrorReporter.report(e);
			return false;
		}
		// Reached only after a successful write, so a failed save leaves the modified flag as it
		// was.
		if (clearModified) {
			model.setModified(false);
		}
		return true;
	}

	/**
	 * Reads a model file.
	 * 
	 * @return The model, or null if the file cannot be read or holds no model.
	 */
	public ModelDocument load(Path file) {
		DiagramModel diagram;
		try {
			diagram = JsonUtils.readJsonFile(file.toFile(), DiagramModel.class);
		} catch (IOException e) {
			ErrorReporter.report(e);
			return null;
		}
		// A file that parses but has no editor type counts as holding no model, the same as an
		// empty result.
		if (diagram == null || diagram.getEditorType() == null) {
			return null;
		}
		return new ModelDiagramConverter().convert(diagram);
	}

	/**
	 * A copy of the model with new element objects (same ids), as if it was saved and read again.
	 */
	public ModelDocument duplicate(ModelDocument model) {
		// The stored form carries no owner, so the copy gets the original's owner set by hand
		// after conversion.
		ModelDocument copy = new ModelDiagramConverter().convert(toDiagram(model));
		copy.setOwner(model.getOwner());
		return copy;
	}

	/**
	 * The stored form of the model.
	 */
	public DiagramModel toDiagram(ModelDocument model) {
		DiagramModel diagram = new DiagramModel();
		diagram.setEditorType(model.getEditorType());
		diagram.setVersion(model.getVersion());
		diagram.setZoom(model.getZoom());
		// Some stored fields carry differently named model properties: grid size holds the row
		// limit, special markers hold show-labels, and snap-to-grid holds show-values.
		diagram.setGridSize(model.getRowLimit());
		diagram.setShowSpecialMarkers(model.isShowLabels());
		diagram.setSnapToGrid(model.isShowValues());
		diagram.setNameInReport(model.getNameInReport());
		diagram.setThemeType(model.getThemeType());
		diagram.setIndicatorSortOrder(model.getIndicatorSortOrder());
		diagram.setIndicatorFilter(model.getIndicatorFilter());
		diagram.setDataFileId(model.getDataFileId());
		diagram.setBackgroundColor(model.getBackgroundColor());
		List<StoredNode> nodes = new ArrayList<>();
		// Nodes come from the model's variables and connections from its groups, each converted in
		// the model's iteration order.
		model.forEachVariable(node -> nodes.add(toStoredNode(node)));
		diagram.setNodes(nodes);
		List<StoredConnection> connections = new ArrayList<>();
		model.forEachGroup(connection -> connections.add(toStoredConnection(connection)));
		diagram.setConnections(connections);
		return diagram;
	}

	private StoredNode toStoredNode(ModelNode node) {
		StoredNode stored = new StoredNode();
		stored.setId(node.getId());
		stored.setModelType(node.getModelType());
		stored.setShape(node.getShape());
		stored.setX(node.getX());
		stored.setY(node.getY());
		stored.setWidth(node.getWidth());
		stored.setHeight(node.getHeight());
		stored.setCaption(node.getCaption());
		// The description field holds the node's name; the caption is stored separately.
		stored.setDescription(node.getName());
		// Folded is true only when indicator visibility is Boolean.TRUE; both null and false store
		// false.
		stored.setFolded(Boolean.TRUE.equals(node.getIndicatorVisible()));
		stored.setIndicatorAlignment(node.getIndicatorAlignment());
		stored.setIndicatorSortOrder(node.getIndicatorSortOrder());
		stored.setMargin(node.getMargin());
		stored.setExternalLabelPosition(node.getExternalLabelPosition());
		stored.setBackgroundColor(node.getBackgroundColor());
		stored.setInnerTextColor(node.getInnerTextColor());
		stored.setBorderColor(node.getBorderColor());
		stored.setFontSize(node.getFontSize());
		stored.setBorderWidth(node.getBorderWidth());
		stored.setFontItalic(node.getFontItalic());
		stored.setFontBold(node.getFontBold());
		stored.setFontUnderlined(node.getFontUnderlined());
		// A label is stored only when the node has an external label. Its offset is set here
		// because toStoredLabel copies only the style.
		node.whenExternalLabel(label -> {
			NodeLabel storedLabel = toStoredLabel(label);
			storedLabel.setOffset(label.getOffset());
			stored.setStoredNodeLabel(storedLabel);
		});
		// Without a label style the meta information stays unset.
		LabelStyle labelStyle = node.getLabelStyle();
		if (labelStyle != null) {
			StoredMetaInformation meta = new StoredMetaInformation();
			meta.setReliability(labelStyle.getReliability());
			meta.setMeasurementModelWeightingMode(labelStyle.getMeasurementModelWeightingMode());
			stored.setStoredMetaInformation(meta);
		}
		stored.setMeasurementModelType(node.getMeasurementModelType());
		stored.setIndicator(node.getStyleName());
		// The four connection values go, in order, to variance, start value, mean and mean start
		// value; a null or empty value stores null.
		stored.setVariance(text(node.getTopConnection()));
		stored.setStartValue(text(node.getBottomConnection()));
		stored.setMean(text(node.getLeftConnection()));
		stored.setMeanStartValue(text(node.getRightConnection()));
		return stored;
	}

	private StoredConnection toStoredConnection(Connection connection) {
		StoredConnection stored = new StoredConnection();
		stored.setId(connection.getId());
		stored.setModelType(connection.getModelType());
		stored.setLineStyle(connection.getLineStyle());
		stored.setRoutingStyle(connection.getRoutingStyle());
		stored.setSourceDecoration(connection.getSourceDecoration());
		stored.setTargetDecoration(connection.getTargetDecoration());
		// Either end may be a dongle, so both go through endId.
		stored.setSourceId(endId(connection.getSource()));
		stored.setTargetId(endId(connection.getTarget()));
		// The bend points are copied into a new list, so the stored connection does not share the
		// connection's list.
		stored.setBendpointOffsets(new ArrayList<>(connection.getPoints()));
		stored.setExternalLabelPosition(connection.getExternalLabelPosition());
		stored.setBackgroundColor(connection.getBackgroundColor());
		stored.setInnerTextColor(connection.getInnerTextColor());
		stored.setBorderColor(connection.getBorderColor());
		stored.setFontSize(connection.getFontSize());
		stored.setBorderWidth(connection.getBorderWidth());
		stored.setFontItalic(connection.getFontItalic());
		stored.setFontBold(connection.getFontBold());
		// Handled as for node labels: stored only if a label node exists, with the offset set
		// here.
		connection.withLabelNode(label -> {
			NodeLabel storedLabel = toStoredLabel(label);
			storedLabel.setOffset(label.getOffset());
			stored.setStoredConnectionLabel(storedLabel);
		});
		// Top and bottom connection values become constraint and start value, with empty values
		// stored as null.
		stored.setConstraint(text(connection.getTopConnection()));
		stored.setStartValue(text(connection.getBottomConnection()));
		stored.setGenericIndicatorApproach(connection.getGenericIndicatorApproach());
		return stored;
	}

	/**
	 * A connection may end at another connection (at its dongle); the file names that connection.
	 */
	private static UUID endId(ModelNode node) {
		// When a connection ends at dongle D linked to connection C, the file records C's id, not
		// D's.
		return node.getModelType() == ModelElementType.DONGLE ? node.getDongleLink().getId() : node.getId();
	}

	/**
	 * Copies only colours, border and font settings; callers set the offset.
	 */
	private static NodeLabel toStoredLabel(StyledElement label) {
		NodeLabel stored = new NodeLabel();
		stored.setBackgroundColor(label.getBackgroundColor());
		stored.setBorderColor(label.getBorderColor());
		stored.setTextColor(label.getInnerTextColor());
		stored.setBorderWidth(label.getBorderWidth());
		stored.setFontSize(label.getFontSize());
		stored.setFontBold(label.getFontBold());
		stored.setFontItalic(label.getFontItalic());
		stored.setFontUnderlined(label.getFontUnderlined());
		return stored;
	}

	private static String text(ConfigValue value) {
		// Null or empty values become null rather than an empty text.
		return value == null || value.isEmpty() ? null : value.asString();
	}
}
