/*
 * Holds one diagram node's editable state as JavaFX properties that views can bind to and listen
 * on, and answers graph queries over the connections attached to it. Connections sit in an
 * insertion-ordered observable set filled by addConnection and removeConnection. Most neighbour,
 * count and stream queries read that set, keep only connections whose regular-connection flag
 * equals the forStructure argument, and then tell direction by comparing source or target to this
 * node by identity. Setting a style name pulls the matching details from the parent's settings
 * map, and setting those details copies their scale type onto the node. Dongle nodes are built
 * only through create and carry the connection they belong to.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.IndicatorSortOrder;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelElementType.ShapeType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.Point;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleType;

/**
 * A node in the model diagram: a regular typed node with an id, or a dongle tied to one
 * connection.
 */
public class ModelNode extends StyledElement {

	/**
	 * Set only by the public constructor, so dongles keep a null id.
	 */
	private UUID id;

	/**
	 * Created only when the node's type has the EXTERNAL_LABEL characteristic, so it stays null
	 * for other types and for dongles; whenExternalLabel lets callers skip the null check.
	 */
	private ExternalLabel externalLabel;

	/**
	 * The only way from outside to reach the private dongle constructor.
	 */
	public static ModelNode create(Connection connection) {
		return new ModelNode(connection);
	}

	/**
	 * Only call it for creating a dongle
	 * 
	 * @param connection the connection the dongle belongs to
	 */
	private ModelNode(Connection connection) {
		super(ModelElementType.DONGLE);
		// The constructor body runs after the field initializers, so this assignment replaces the
		// null given in dongleLink's declaration. Unlike the public constructor, no id, bounds or
		// external label is set here.
		dongleLink = connection;

	}

	public ModelNode(UUID id, ModelElementType type) {
		super(type);
		this.id = id;
		// Checked only when assertions are enabled; dongles are meant to come from create instead.
		assert (type != ModelElementType.DONGLE);
		// Fields declared further down already exist here, because instance initializers run right
		// after super. The default box is x 10, y 10, width 100 and height 100.
		setBounds(new Bounds2(10, 10, 100, 100));
		if (type.hasCharacteristic(ModelCharacteristic.EXTERNAL_LABEL))
			externalLabel = new ExternalLabel(this);
	}

	public UUID getId() {
		return id;

	}

	public void addConnection(Connection link) {
		// The set ignores a connection that is already present, so adding it twice leaves one
		// entry and fires no change.
		links.add(link);
	}

	public void whenExternalLabel(Consumer<ExternalLabel> action) {
		// Does nothing when the node has no external label.
		if (externalLabel != null)
			action.accept(externalLabel);
	}

	/*
	 * Bounds
	 */
	private ObjectProperty<Bounds2> bounds = new SimpleObjectProperty<>();
	/**
	 * The shape of the node
	 */
	private ObjectProperty<ShapeType> shape = new SimpleObjectProperty<>();

	/*
	 * String labels
	 */
	private StringProperty caption = new SimpleStringProperty();

	public ObjectProperty<Bounds2> boundsProperty() {
		return bounds;
	}

	private StringProperty name = new SimpleStringProperty();
	/*
	 * Collection of connections, in the order they were added (neighbour lists follow it)
	 */
	private ObservableSet<Connection> links = FXCollections.observableSet(new LinkedHashSet<>());

	/**
	 * Starts false.
	 */
	private BooleanProperty selected = new SimpleBooleanProperty(false);

	/*
	 * Indicator fields
	 */
	private ObjectProperty<AlignmentPosition> indicatorAlignment = new SimpleObjectProperty<>(AlignmentPosition.RIGHT);
	/**
	 * Null until set; unlike the alignment, it has no default.
	 */
	private ObjectProperty<IndicatorSortOrder> indicatorSortOrder = new SimpleObjectProperty<>();
	/**
	 * Starts at 0.
	 */
	private IntegerProperty margin = new SimpleIntegerProperty();
	private BooleanProperty indicatorVisible = new SimpleBooleanProperty(false);

	/*
	 * Label
	 */
	private ObjectProperty<LabelStyle> labelStyle = new SimpleObjectProperty<>(new LabelStyle());
	/**
	 * Null until setMeasurementModelType is called.
	 */
	private ObjectProperty<ModelType> measurementModelType = new SimpleObjectProperty<>();

	/**
	 * Kept in step with style by setStyleName, which also looks up the details.
	 */
	private ObjectProperty<String> styleName = new SimpleObjectProperty<>();
	private ObjectProperty<IndicatorDetails> style = new SimpleObjectProperty<>();

	// top, bottom, left and right
	private ObjectProperty<ConfigValue> topConnection = new SimpleObjectProperty<>(ConfigValue.ofText(null));
	/**
	 * Each side starts as a text ConfigValue holding null rather than a null reference, so the
	 * getters return an object unless a setter is given null.
	 */
	private ObjectProperty<ConfigValue> bottomConnection = new SimpleObjectProperty<>(ConfigValue.ofText(null));;
	private ObjectProperty<ConfigValue> leftConnection = new SimpleObjectProperty<>(ConfigValue.ofText(null));;
	private ObjectProperty<ConfigValue> rightConnection = new SimpleObjectProperty<>(ConfigValue.ofText(null));;
	/**
	 * Starts false; read together with topConnection by isTopLinkPending.
	 */
	private transient BooleanProperty topLinked = new SimpleBooleanProperty();

	/**
	 * Given a value only for dongles; getDongleLink refuses to return it for other node types.
	 */
	private transient Connection dongleLink = null;

	/**
	 * Remove a connection
	 */
	public void removeConnection(Connection link) {
		// Removing a connection that is not in the set leaves it unchanged.
		links.remove(link);
	}

	public ObservableSet<Connection> getLinks() {
		// Returns the live set itself. Edits made through it change every query on this node and
		// notify its listeners.
		return links;
	}

	public String getName() {
		return name.get();

	}

	public StringProperty nameProperty() {
		return name;

	}

	public Bounds2 getBounds() {
		// Null for a dongle until bounds are set, since its constructor sets none.
		return bounds.get();
	}

	public void setBounds(Bounds2 bounds) {
		this.bounds.set(bounds);
	}

	public void setBounds(double x, double y, double width, double height) {
		setBounds(new Bounds2(x, y, width, height));
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public String getCaption() {
		return caption.get();
	}

	public void setCaption(String caption) {
		this.caption.set(caption);
	}

	public StringProperty captionProperty() {
		return caption;
	}

	private ObjectProperty<ScaleType> scaleType = new SimpleObjectProperty<>();

	public void setScaleType(ScaleType scaleType) {
		this.scaleType.set(scaleType);
	}

	public ScaleType getScaleType() {
		return scaleType.get();
	}

	public ObjectProperty<ScaleType> scaleTypeProperty() {
		return scaleType;
	}

	/**
	 * Example: with A→B and C→A regular, and A→D not regular, neighbourList(true) on A gives [B,
	 * C] and neighbourList(false) gives [D]. Order follows insertion, and a node joined by two
	 * connections appears twice.
	 */
	public List<ModelNode> neighbourList(boolean forStructure) {
		Stream<ModelNode> stream = streamNeighbours(forStructure);
		return stream.collect(Collectors.toList());
	}

	/**
	 * Same as neighbourList, then keeps only the neighbours whose own type matches one of the
	 * given types.
	 */
	public List<ModelNode> neighbours(boolean forStructure, ModelElementType... type) {
		Stream<ModelNode> stream = streamNeighbours(forStructure);
		stream = stream.filter(node -> node.matchesModelType(type));
		return stream.collect(Collectors.toList());
	}

	/**
	 * The characteristic is tested on the neighbour's model type, not on the connection's.
	 */
	public List<ModelNode> neighboursWith(boolean forStructure, ModelCharacteristic characteristic) {
		Stream<ModelNode> stream = streamNeighbours(forStructure);
		stream = stream.filter(node -> node.getModelType().hasCharacteristic(characteristic));
		return stream.collect(Collectors.toList());
	}

	/**
	 * The condition replaces the forStructure test, so connections of either kind pass if it
	 * accepts them. A null result from the condition throws NullPointerException when it is
	 * unboxed in the filter.
	 */
	public List<ModelNode> neighboursWhere(Function<Connection, Boolean> condition, ModelElementType... type) {
		Stream<ModelNode> stream = streamNeighboursWhere(condition);
		stream = stream.filter(node -> node.matchesModelType(type));
		return stream.collect(Collectors.toList());
	}

	private Stream<ModelNode> streamNeighbours(boolean forStructure) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(link -> link.getModelType().isRegularConnection() == forStructure);
		// Direction is ignored, and a connection whose source and target are both this node yields
		// this node itself.
		return stream.map(link -> link.getSource() == this ? link.getTarget() : link.getSource());
	}

	private Stream<ModelNode> streamNeighboursWhere(Function<Connection, Boolean> filter) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(filter::apply);
		return stream.map(link -> link.getSource() == this ? link.getTarget() : link.getSource());
	}

	/**
	 * Outgoing means this node is the source, compared by identity.
	 */
	public Stream<Connection> streamOutgoing(boolean forStructure) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(connection -> connection.getModelType().isRegularConnection() == forStructure);
		return stream.filter(connection -> connection.getSource() == this);
	}

	public long countConnected(boolean forStructure, ModelElementType... type) {
		// The type test applies to the target at the far end, not to the connection.
		return streamOutgoingOfType(forStructure, type).count();
	}

	public long countConnectedWith(boolean forStructure, ModelCharacteristic characteristic) {
		return streamOutgoingWith(forStructure, characteristic).count();
	}

	public long countConnectedWhere(boolean forStructure, Function<Connection, Boolean> filter,
			ModelElementType... type) {

		Stream<Connection> stream = streamOutgoingOfType(forStructure, type);
		// Both the type and the condition must hold; the condition is applied last, to connections
		// that already passed the direction and type tests.
		return stream.filter(filter::apply).count();
	}

	public long countIncoming(boolean forStructure) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(connection -> connection.getModelType().isRegularConnection() == forStructure);
		// Counts connections whose target is this node, with no filter on the node at the other
		// end.
		return stream.filter(connection -> connection.getTarget() == this).count();
	}

	public long countOutgoing(boolean forStructure) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(connection -> connection.getModelType().isRegularConnection() == forStructure);
		return stream.filter(connection -> connection.getSource() == this).count();
	}

	public long countLinked(boolean forStructure, ModelElementType... type) {
		// Sums outgoing connections whose target matches and incoming ones whose source matches.
		// Example: with A→B and C→A, where only B matches the type, A gets 1 + 0 = 1.
		return countConnected(forStructure, type) + countIncomingOfType(forStructure, type);
	}

	public long countLinked(boolean forStructure, ModelCharacteristic characteristic) {
		return countConnectedWith(forStructure, characteristic) + countIncomingWith(forStructure, characteristic);
	}

	public long countIncomingOfType(boolean forStructure, ModelElementType... type) {
		return streamIncomingOfType(forStructure, type).count();
	}

	public long countIncomingWith(boolean forStructure, ModelCharacteristic characteristic) {
		return streamIncomingWith(forStructure, characteristic).count();
	}

	public long countIncomingWhere(boolean forStructure, Function<Connection, Boolean> filter,
			ModelElementType... type) {

		Stream<Connection> stream = streamIncomingOfType(forStructure, type);
		return stream.filter(filter::apply).count();
	}

	public Stream<Connection> streamOutgoingOfType(boolean forStructure, ModelElementType... type) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(link -> link.getModelType().isRegularConnection() == forStructure);
		// The type test is on the target, since the source is always this node here.
		return stream.filter(link -> link.getSource() == this)
				.filter(link -> link.getTarget().matchesModelType(type));
	}

	public Stream<Connection> streamOutgoingWith(boolean forStructure, ModelCharacteristic characteristic) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(link -> link.getModelType().isRegularConnection() == forStructure);
		stream = stream.filter(link -> link.getSource() == this);
		return stream
				.filter(link -> link.getTarget().getModelType().hasCharacteristic(characteristic));
	}

	public Stream<Connection> streamIncoming(boolean forStructure) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(connection -> connection.getModelType().isRegularConnection() == forStructure);
		// Mirror of streamOutgoing: keeps connections whose target is this node.
		return stream.filter(connection -> connection.getTarget() == this);
	}

	public Stream<Connection> streamIncomingOfType(boolean forStructure, ModelElementType... type) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(connection -> connection.getModelType().isRegularConnection() == forStructure);
		// For incoming connections the type test moves to the source node.
		return stream.filter(connection -> connection.getTarget() == this)
				.filter(link -> link.getSource().matchesModelType(type));
	}

	public Stream<Connection> streamIncomingWith(boolean forStructure, ModelCharacteristic characteristic) {
		Stream<Connection> stream = links.stream();
		stream = stream.filter(connection -> connection.getModelType().isRegularConnection() == forStructure);
		return stream.filter(connection -> connection.getTarget() == this)
				.filter(link -> link.getSource().getModelType().hasCharacteristic(characteristic));
	}

	/**
	 * Only call it for dongles.
	 */
	public Connection getDongleLink() {
		// Regular nodes fail here even though their dongleLink is simply null.
		if (getModelType() != ModelElementType.DONGLE)
			throw new IllegalArgumentException("Only call it for dongles.");
		return dongleLink;
	}

	/**
	 * The connection between this node and the given node, in either direction, or
	 * null
	 */
	public Connection getLinkWith(boolean forStructure, ModelNode node) {
		// When several connections join the two nodes, the first in insertion order wins, whatever
		// its direction.
		return links.stream()
				.filter(connection -> connection.getModelType().isRegularConnection() == forStructure)
				.filter(c -> c.getSource() == node && c.getTarget() == this
						|| c.getTarget() == node && c.getSource() == this)
				.findFirst().orElse(null);
	}

	/**
	 * The connection from this node to the given node, or null
	 */
	public Connection getOutgoingTo(boolean forStructure, ModelNode node) {
		// Unlike getLinkWith, a connection running from node to this node is not returned.
		return links.stream()
				.filter(connection -> connection.getModelType().isRegularConnection() == forStructure)
				.filter(c -> c.getSource() == this && c.getTarget() == node)
				.findFirst().orElse(null);
	}

	/**
	 * comment for a MODEL node
	 */
	private StringProperty comment = new SimpleStringProperty();

	public String getComment() {
		return comment.get();
	}

	public void setComment(String comment) {
		this.comment.set(comment);
	}

	public StringProperty commentProperty() {
		return comment;
	}

	public void reset() {
		// Clears only the comment; bounds, links and the other properties are kept.
		comment.set(null);
	}

	/** The results written inside the node go with its labels. */
	@Override
	public void clearLabels() {
		// The parent's labels are cleared first, and then reset empties the comment.
		super.clearLabels();
		reset();
	}

	/**
	 * A plain field, not a property, so changing it notifies no listeners.
	 */
	private Point externalLabelPosition;

	public Point getExternalLabelPosition() {
		return externalLabelPosition;
	}

	public void setExternalLabelPosition(Point position) {
		this.externalLabelPosition = position;
	}

	public double getHeight() {

		// Reads the current bounds, so it works only once bounds have been set.
		return bounds.get().getHeight();
	}

	public AlignmentPosition getIndicatorAlignment() {
		return indicatorAlignment.get();
	}

	public IndicatorSortOrder getIndicatorSortOrder() {
		return indicatorSortOrder.get();
	}

	public Boolean getIndicatorVisible() {
		// The boolean is boxed into a Boolean here.
		return indicatorVisible.get();
	}

	public BooleanProperty indicatorVisibleProperty() {
		return indicatorVisible;
	}

	public Integer getMargin() {
		return margin.get();
	}

	public boolean isSelected() {
		return selected.get();
	}

	public ModelType getMeasurementModelType() {
		return measurementModelType.get();
	}

	public LabelStyle getLabelStyle() {
		return labelStyle.get();
	}

	public ExternalLabel getExternalLabel() {
		return externalLabel;
	}

	public Point getPosition() {
		// Builds a new Point from the top-left corner on every call; changing it does not move the
		// node.
		return new Point(bounds.get().getX(), bounds.get().getY());
	}

	/**
	 * nodes pointing to <code>this</code> node
	 */
	public List<ModelNode> incomingNodes(boolean forStructure, ModelElementType... nodeType) {
		// One entry per matching connection, so a source joined by two incoming connections is
		// listed twice.
		return links.stream().filter(link -> link.getModelType().isRegularConnection() == forStructure)
				.filter(link -> link.getTarget() == this)
				.map(Connection::getSource)
				.filter(node -> node.matchesModelType(nodeType))
				.collect(Collectors.toList());
	}

	public List<ModelNode> incomingNodesWith(boolean forStructure, ModelCharacteristic characteristic) {
		return links.stream().filter(link -> link.getModelType().isRegularConnection() == forStructure)
				.filter(link -> link.getTarget() == this)
				.map(Connection::getSource)
				.filter(node -> node.getModelType().hasCharacteristic(characteristic))
				.collect(Collectors.toList());
	}

	public String getStyleName() {
		return this.styleName.get();
	}

	public IndicatorDetails getStyle() {
		return this.style.get();
	}

	public ShapeType getShape() {
		return shape.get();
	}

	/**
	 * connections starting at <code>this</code> node
	 */
	public List<Connection> outgoingLinks() {
		// Has no forStructure filter, so connections of both kinds are returned.
		return links.stream()
				.filter(link -> link.getSource() == this)
				.collect(Collectors.toList());
	}

	/**
	 * connections starting at <code>this</code> node
	 */
	public List<Connection> outgoingConnections(boolean forStructure, ModelElementType... type) {
		// Unlike outgoingLinks, this filters by forStructure and by the target's type.
		return streamOutgoingOfType(forStructure, type).collect(Collectors.toList());
	}

	public List<ModelNode> outgoingNodesWith(boolean forStructure, ModelCharacteristic characteristic) {
		// Same walk as outgoingNodes, but the test is a characteristic of the target's model type.
		return links.stream().filter(connection -> connection.getModelType().isRegularConnection() == forStructure)
				.filter(link -> link.getSource() == this)
				.map(Connection::getTarget)
				.filter(node -> node.getModelType().hasCharacteristic(characteristic))
				.collect(Collectors.toList());
	}

	/**
	 * nodes pointed by <code>this</code> node
	 */
	public List<ModelNode> outgoingNodes(boolean forStructure, ModelElementType... nodeType) {
		return links.stream().filter(connection -> connection.getModelType().isRegularConnection() == forStructure)
				.filter(link -> link.getSource() == this)
				.map(Connection::getTarget)
				.filter(node -> node.matchesModelType(nodeType))
				.collect(Collectors.toList());
	}

	public List<Connection> incomingConnections(boolean forStructure, ModelElementType... type) {
		// Mirror of outgoingConnections, with the type tested on the source.
		return streamIncomingOfType(forStructure, type).collect(Collectors.toList());
	}

	public boolean isTopLinkPending() {
		// True only when the top side is marked linked and its path is not empty. The top path
		// must not be null here; it starts as ConfigValue.ofText(null), not null.
		return topLinked.get() && !topConnection.get().isEmpty();

	}

	public ConfigValue getTopConnection() {
		return topConnection.get();

	}

	public ConfigValue getBottomConnection() {
		return bottomConnection.get();

	}

	public boolean isTopLinked() {
		return topLinked.get();

	}

	public ConfigValue getLeftConnection() {
		return leftConnection.get();

	}

	public ConfigValue getRightConnection() {
		return rightConnection.get();

	}

	public double getWidth() {
		return bounds.get().getWidth();

	}

	public double getX() {
		return bounds.get().getX();

	}

	public double getY() {
		return bounds.get().getY();

	}

	public boolean hasLinks(boolean forStructure, ModelElementType... type) {
		// The incoming count is skipped when an outgoing match already makes the result true.
		return countConnected(forStructure, type) > 0 || countIncomingOfType(forStructure, type) > 0;
	}

	public boolean hasLinkWith(boolean forStructure, ModelNode node) {
		// Does not require the other end to be this node; any connection of the right kind in this
		// node's set that touches node counts.
		return links.stream()
				.filter(connection -> connection.getModelType().isRegularConnection() == forStructure)
				.anyMatch(c -> c.getTarget() == node || c.getSource() == node);
	}

	public boolean hasOutgoingTo(boolean forStructure, ModelNode node) {
		// Direction matters here: only a connection from this node to node counts.
		return links.stream()
				.filter(connection -> connection.getModelType().isRegularConnection() == forStructure)
				.anyMatch(c -> c.getSource() == this && c.getTarget() == node);
	}

	public ObjectProperty<AlignmentPosition> indicatorAlignmentProperty() {
		return indicatorAlignment;
	}

	public ObjectProperty<IndicatorSortOrder> indicatorSortOrderProperty() {
		return indicatorSortOrder;
	}

	public IntegerProperty marginProperty() {
		return margin;
	}

	public BooleanProperty selectedProperty() {
		return selected;
	}

	public ObjectProperty<ModelType> measurementModelTypeProperty() {
		return measurementModelType;
	}

	public ObjectProperty<LabelStyle> labelStyleProperty() {
		return labelStyle;
	}

	public ObjectProperty<IndicatorDetails> styleProperty() {
		return style;
	}

	public ObjectProperty<String> styleNameProperty() {
		return styleName;
	}

	public void setIndicatorVisible(Boolean b) {
		// The argument is unboxed, so null throws NullPointerException.
		indicatorVisible.set(b);
	}

	public void setIndicatorAlignment(AlignmentPosition alignment) {
		// Checked only when assertions are enabled; the alignment starts as RIGHT.
		assert (alignment != null);
		indicatorAlignment.set(alignment);

	}

	public void setIndicatorSortOrder(IndicatorSortOrder order) {
		indicatorSortOrder.set(order);

	}

	public void setMargin(Integer margin) {
		// The argument is unboxed into the int property, so null throws NullPointerException.
		this.margin.set(margin);

	}

	public void setSelected(boolean b) {
		selected.set(b);

	}

	public void setMeasurementModelType(ModelType type) {
		measurementModelType.set(type);

	}

	/**
	 * Updates the label style in place. The property is set to null before the
	 * style is set again, so that listeners are notified of the change.
	 * 
	 * @param consumer
	 */
	public void updateLabelStyle(Consumer<LabelStyle> consumer) {
		// When no label style is set, the consumer receives null.
		LabelStyle style = labelStyle.get();
		consumer.accept(style);
		// Listeners see two changes: first to null, then back to the same object.
		labelStyle.set(null); // forces a change notification
		labelStyle.set(style);
	}

	public void setLabelStyle(LabelStyle style) {
		this.labelStyle.set(style);

	}

	public void setStyleName(String name) {
		// The name is stored first, whatever the lookup below finds.
		this.styleName.set(name);

		// The lookup happens only when the name is non-null and the parent and its settings map
		// both exist; otherwise the current style is left as it is.
		if (name != null && this.getParent() != null && this.getParent().getSettingsMap() != null) {
			this.setStyle(this.getParent().getSettingsMap().get(name));
		}

	}

	public void setStyle(IndicatorDetails style) {
		// The scale type is left unchanged when the style or its scale information is null.
		this.style.set(style);
		// the node takes the scale of its data column (binary, categorical... markers and checks)
		if (style != null && style.getScaleInformation() != null)
			this.setScaleType(style.getScaleInformation().getType());

	}

	public void setShape(ShapeType shape) {
		this.shape.set(shape);
	}

	public void setTopConnection(ConfigValue topPath) {
		this.topConnection.set(topPath);

	}

	public void setBottomConnection(ConfigValue bottomPath) {
		this.bottomConnection.set(bottomPath);

	}

	public void setTopLinked(boolean b) {
		topLinked.set(b);
	}

	public void setLeftConnection(ConfigValue leftPath) {
		this.leftConnection.set(leftPath);

	}

	public void setRightConnection(ConfigValue rightPath) {
		this.rightConnection.set(rightPath);
	}

	public ObjectProperty<ShapeType> shapeProperty() {
		return shape;
	}

	@Override
	public String toString() {
		// Shows only the caption, which may be null.
		return "ModelNode [caption=" + caption.get() + "]";
	}

	public BooleanProperty topLinkedProperty() {
		return topLinked;
	}

	public ObjectProperty<ConfigValue> topConnectionProperty() {
		return topConnection;
	}

	public ObjectProperty<ConfigValue> bottomConnectionProperty() {
		return bottomConnection;
	}

	public ObjectProperty<ConfigValue> leftConnectionProperty() {
		return leftConnection;
	}

	public ObjectProperty<ConfigValue> rightConnectionProperty() {
		return rightConnection;
	}

	// Shown by the editor while the node is a valid end for the connection being drawn.
	private final BooleanProperty markerVisible = new SimpleBooleanProperty(false);

	/**
	 * Starts false; the node itself never changes it.
	 */
	public BooleanProperty markerVisibleProperty() {
		return markerVisible;
	}
}
