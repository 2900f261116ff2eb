/*
 * Models one directed link between two diagram nodes, with its bend points, its look (end
 * decorations, routing, line style) and its editor state (visible, selected, index, marker, result
 * width) held as JavaFX properties that views can bind to. The ends live in plain fields that are
 * mirrored into observable properties by the constructor, the setters and reverse(), so listeners
 * see each change of an end. connect() registers the link with both end nodes and disconnect()
 * removes it again; assertions expect that order. When either end is a dongle node, the dongle's
 * own link can be reached through this connection.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.solrirel.api.model.ConnectionDecorationType;
import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.api.model.LineStyle;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.Point;
import com.solrirel.api.model.RoutingStyle;
import com.solrirel.api.model.ConfigValue;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Connection extends StyledElement {
   /**
    * Starts with no decoration at the source; the target end gets FILLED_ARROW in the constructor,
    * so a new connection shows an arrowhead only at its target.
    */
   private final ObjectProperty<ConnectionDecorationType> sourceDecoration = new SimpleObjectProperty(ConnectionDecorationType.NONE);
   private final ObjectProperty<ConnectionDecorationType> targetDecoration;
   private final ObjectProperty<RoutingStyle> routingStyle;
   private final ObjectProperty<LineStyle> lineStyle;
   /**
    * Bend points in order from source to target, handed out live by getPoints so edits reach list
    * listeners.
    */
   private final ObservableList<Point> points;
   private UUID id;
   private Point externalLabelPosition;
   /**
    * Kept in step with sourceNode by the constructor, setSource and reverse; targetNode mirrors
    * target the same way.
    */
   private ModelNode source;
   private ModelNode target;
   private LabelNode labelNode;
   /**
    * True between connect() and disconnect(); only the assertions read it, so it is checked only
    * when assertions are enabled.
    */
   private boolean connected;
   private final BooleanProperty visible;
   /**
    * -1 means no index is set; the constructor and clearLabels both put it back to -1.
    */
   private final IntegerProperty index;
   private BooleanProperty selected;
   private ObjectProperty<ConfigValue> topConnection;
   private ObjectProperty<ConfigValue> bottomConnection;
   /**
    * Starts holding null, unlike the two connection values, so getGenericIndicatorApproach returns
    * null until a value is set.
    */
   private ObjectProperty<IndicatorApproach> genericIndicatorApproach;
   private ModelNode labelAnchor;

   public Connection(UUID id, ModelElementType modelType, ModelNode source, ModelNode target) {
      super(modelType);
      this.targetDecoration = new SimpleObjectProperty(ConnectionDecorationType.FILLED_ARROW);
      this.routingStyle = new SimpleObjectProperty(RoutingStyle.STRAIGHT);
      this.lineStyle = new SimpleObjectProperty(LineStyle.SOLID);
      this.points = FXCollections.observableArrayList();
      this.visible = new SimpleBooleanProperty(true);
      this.index = new SimpleIntegerProperty(-1);
      this.selected = new SimpleBooleanProperty(false);
      // Both connection values start as a ConfigValue rather than null, so the has... checks can
      // dereference them unless a caller sets null.
      this.topConnection = new SimpleObjectProperty(ConfigValue.ofText(null));
      this.bottomConnection = new SimpleObjectProperty(ConfigValue.ofText(null));
      this.genericIndicatorApproach = new SimpleObjectProperty();
      this.id = id;
      this.source = source;
      this.target = target;
      // sourceNode and targetNode are declared further down, but field initializers run before the
      // constructor body, so both properties exist here.
      this.sourceNode.set(source);
      this.targetNode.set(target);
      this.labelNode = new LabelNode(this);
      this.labelAnchor = ModelNode.create(this);
   }

   public UUID getId() {
      return this.id;
   }

   public void addPoint(int i, Point point) {
      // Index i may equal the list size to append; outside 0..size the list throws
      // IndexOutOfBoundsException.
      this.points.add(i, point);
   }

   public void withLabelNode(Consumer<LabelNode> consumer) {
      // Runs the consumer only when a label node exists; otherwise the call does nothing.
      if (this.labelNode != null) {
         consumer.accept(this.labelNode);
      }

   }

   @Override
   public void clearLabels() {
      // Clears the inherited labels, then the label node's own, and resets the index to -1 and the
      // result width to 0 so no highlight stays on the line.
      super.clearLabels();
      this.labelNode.clearLabels();
      this.index.set(-1);
      this.resultWidth.set(0);
   }

   public ObjectProperty<ConfigValue> topConnectionProperty() {
      return this.topConnection;
   }

   public ObjectProperty<ConfigValue> bottomConnectionProperty() {
      return this.bottomConnection;
   }

   public ObjectProperty<IndicatorApproach> genericIndicatorApproachProperty() {
      return this.genericIndicatorApproach;
   }

   public void disconnect() {
      // All three checks run only with assertions enabled; without them, a second call still calls
      // removeConnection on both ends.
      assert this.source != null;
      assert this.target != null;
      assert this.connected;
      this.source.removeConnection(this);
      this.target.removeConnection(this);
      this.connected = false;
   }

   public Point getPoint(int i) {
      return this.points.get(i);
   }

   public ObservableList<Point> getPoints() {
      return this.points;
   }

   public LabelNode getLabel() {
      return this.labelNode;
   }

   public ConfigValue getTopConnection() {
      return this.topConnection.get();
   }

   public ConfigValue getBottomConnection() {
      return this.bottomConnection.get();
   }

   public IndicatorApproach getGenericIndicatorApproach() {
      return this.genericIndicatorApproach.get();
   }

   public Connection getTargetDongleLink() {
      // Null unless the target node is of type DONGLE; the source end is not looked at here.
      return this.target.getModelType() == ModelElementType.DONGLE ? this.target.getDongleLink() : null;
   }

   public boolean hasTopConnection() {
      // Reports whether the value is empty per ConfigValue.isEmpty; the default
      // ConfigValue.ofText(null) is what a new connection starts with.
      return !this.topConnection.get().isEmpty();
   }

   public boolean hasBottomConnection() {
      return !this.bottomConnection.get().isEmpty();
   }

   public boolean hasNonZeroTopConnection() {
      // Tests only the top value, via ConfigValue.isZero; there is no matching check for the
      // bottom value.
      return !this.topConnection.get().isZero();
   }

   public ModelNode getLabelAnchor() {
      return this.labelAnchor;
   }

   public Point getExternalLabelPosition() {
      return this.externalLabelPosition;
   }

   public LineStyle getLineStyle() {
      return this.lineStyle.get();
   }

   public RoutingStyle getRoutingStyle() {
      return this.routingStyle.get();
   }

   public ModelNode getSource() {
      return this.source;
   }

   public ConnectionDecorationType getSourceDecoration() {
      return this.sourceDecoration.get();
   }

   public ModelNode getTarget() {
      return this.target;
   }

   public ConnectionDecorationType getTargetDecoration() {
      return this.targetDecoration.get();
   }

   public BooleanProperty visibleProperty() {
      return this.visible;
   }

   /**
    * Boxed from the int property; -1 stands for an unset index.
    */
   public Integer getIndex() {
      return this.index.get();
   }

   // Swaps source and target and shifts the bend points into the reversed direction.
   public void reverse() {
      double sourceX = this.source.getBounds().getX() + this.source.getBounds().getWidth() / 2.0D;
      double sourceY = this.source.getBounds().getY() + this.source.getBounds().getHeight() / 2.0D;
      double targetX = this.target.getBounds().getX() + this.source.getBounds().getWidth() / 2.0D;
      double targetY = this.target.getBounds().getY() + this.source.getBounds().getHeight() / 2.0D;
      // Each point p becomes sourceRef + p - targetRef; e.g. source at (0,0) sized 20x10 gives
      // (10,5), target at (100,50) gives (110,55), so the point (60,30) moves to (10+60-110,
      // 5+30-55) = (-40,-20).
      List<Point> newPoints = (List)this.points.stream().map((p) -> {
         return new Point(sourceX + p.getX() - targetX, sourceY + p.getY() - targetY);
      }).collect(Collectors.toList());
      // After the ends swap, the old last bend point lies next to the new source, so the order is
      // flipped to run source to target again.
      Collections.reverse(newPoints);
      ModelNode temp = this.target;
      this.target = this.source;
      this.source = temp;
      // Updates the observable ends after the fields, so listeners read the swapped source and
      // target.
      this.sourceNode.set(this.source);
      this.targetNode.set(this.target);
      // Clearing and then adding all points gives list listeners two changes, a removal and then
      // an addition.
      this.points.clear();
      this.points.addAll(newPoints);
   }

   public boolean isSelected() {
      return (Boolean)this.selected.get();
   }

   public boolean isVisible() {
      return (Boolean)this.visible.get();
   }

   public ObjectProperty<LineStyle> lineStyleProperty() {
      return this.lineStyle;
   }

   public BooleanProperty selectedProperty() {
      return this.selected;
   }

   public void connect() {
      // If source and target are the same node, addConnection is called on it twice.
      assert !this.connected;
      this.source.addConnection(this);
      this.target.addConnection(this);
      this.connected = true;
   }

   public void removePoint(int i) {
      this.points.remove(i);
   }

   public void setPoint(int i, Point point) {
      this.points.set(i, point);
   }

   public ObjectProperty<RoutingStyle> routingStyleProperty() {
      return this.routingStyle;
   }

   public void setTopConnection(ConfigValue topConnection) {
      this.topConnection.set(topConnection);
   }

   public void setBottomConnection(ConfigValue bottomConnection) {
      this.bottomConnection.set(bottomConnection);
   }

   public void setGenericIndicatorApproach(IndicatorApproach genericIndicatorApproach) {
      this.genericIndicatorApproach.set(genericIndicatorApproach);
   }

   public void setComment(String comment) {
      // The comment is kept only as the label node's text; the connection has no field of its own
      // for it.
      this.labelNode.setText(comment);
   }

   public void setExternalLabelPosition(Point externalLabelPosition) {
      this.externalLabelPosition = externalLabelPosition;
   }

   public void setLineStyle(LineStyle lineStyle) {
      this.lineStyle.set(lineStyle);
   }

   public void setSelected(boolean selected) {
      this.selected.set(selected);
   }

   public void setRoutingStyle(RoutingStyle routingStyle) {
      this.routingStyle.set(routingStyle);
   }

   public void setSource(ModelNode source) {
      this.source = source;
      // Field and property are set together so getSource and getSourceProperty always agree.
      this.sourceNode.set(source);
   }

   public void setSourceDecoration(ConnectionDecorationType sourceArrow) {
      this.sourceDecoration.set(sourceArrow);
   }

   public void setTarget(ModelNode target) {
      // Field and property are set together so getTarget and getTargetProperty always agree.
      this.target = target;
      this.targetNode.set(target);
   }

   public void setTargetDecoration(ConnectionDecorationType targetArrow) {
      this.targetDecoration.set(targetArrow);
   }

   public void setVisible(boolean visible) {
      this.visible.set(visible);
   }

   public void setIndex(int index) {
      this.index.set(index);
   }

   public ObjectProperty<ConnectionDecorationType> sourceDecorationProperty() {
      return this.sourceDecoration;
   }

   public ObjectProperty<ConnectionDecorationType> targetDecorationProperty() {
      return this.targetDecoration;
   }

   public IntegerProperty indexProperty() {
      return this.index;
   }

   public boolean isDongleConnection() {
      // True when either end is a dongle node, whichever direction the connection runs.
      return this.source.getModelType() == ModelElementType.DONGLE || this.target.getModelType() == ModelElementType.DONGLE;
   }

   public Connection findDongleLink() {
      if (this.isDongleConnection()) {
         // If both ends are dongles, the source end's link is the one returned.
         ModelNode dongleModel = this.source.getModelType() == ModelElementType.DONGLE ? this.source : this.target;
         // A dongle end is expected to carry a link; with assertions off, a null link is simply
         // returned.
         assert dongleModel.getDongleLink() != null;
         return dongleModel.getDongleLink();
      } else {
         return null;
      }
   }

   // The ends as observable values, for views that follow a change of the ends (e.g. reverse()).
   private final ObjectProperty<ModelNode> sourceNode = new SimpleObjectProperty<>();
   private final ObjectProperty<ModelNode> targetNode = new SimpleObjectProperty<>();

   public ReadOnlyObjectProperty<ModelNode> getSourceProperty() {
      return this.sourceNode;
   }

   public ReadOnlyObjectProperty<ModelNode> getTargetProperty() {
      return this.targetNode;
   }

   // Set by the editor while the connection is a valid end for the connection being drawn (e.g. a
   // moderating effect).
   private final BooleanProperty marker = new SimpleBooleanProperty(false);

   public boolean isMarked() {
      return this.marker.get();
   }

   public BooleanProperty getMarkerProperty() {
      return this.marker;
   }

   // The width path highlighting draws the line at, after the result drawn on it; 0 for none.
   private final IntegerProperty resultWidth = new SimpleIntegerProperty(0);

   public IntegerProperty resultWidthProperty() {
      return this.resultWidth;
   }

   /**
    * @return The narrowest the line is drawn: a selected connection stands out at 3 pixels, a
    *         highlighted path at its result's width.
    */
   public Integer getMinimumWidth() {
      // The larger of the result width and the selection floor wins: unselected with width 0 gives
      // 1, selected with width 0 gives 3, and a result width of 5 gives 5 either way.
      return Math.max(this.resultWidth.get(), isSelected() ? 3 : 1);
   }
}
