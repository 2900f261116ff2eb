/*
 * Hosts all views of one model document on a single Pane and sends every user edit through a
 * ToggleActionHistory, so each gesture becomes one undoable change that also marks the document
 * modified. Views are built from the document's element list and kept in step with it by a list
 * listener, with a map from each element to its nodes. Selection runs both ways: the
 * SelectionModel's set listener pushes flags into views and model elements and recomputes the
 * OptionsModel, while listeners on model selection flags push back into the SelectionModel. The
 * mouse handlers share drag fields that a press sets and a release clears.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;

import com.solrirel.crypto.StyleColorRole;
import com.solrirel.U7pDh4gn4SwUebk.model.ExternalLabel;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.client.core.util.bendpoint.ApplicationMain2;
import com.solrirel.licensing.actions.DragPayload;
import com.solrirel.licensing.actions.IndicatorListPane;
import com.solrirel.client.ui.editor.bendpoint.util.EventLookup;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction.CanvasTools;
import com.solrirel.ui.editor.graph.bendpoint.canvasinteraction.LabelTools;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.modeling.common.license.LicenseAware;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ToggleActionHistory;
import com.solrirel.document.licensing.ToggleHistory;

/**
 * The editor canvas of one model document: holds the element views, the current tool, the
 * selection and the command history through which every change of the document runs.
 */
public class EditorContext extends Pane {

	private final ModelDocument model;

	/**
	 * Every change to the document that the canvas makes goes through execute on this history.
	 */
	private final ToggleActionHistory commands;

	private final ObjectProperty<EditorTool> tool = new SimpleObjectProperty<>(EditorTool.SELECTION);

	private final SelectionModel selectionModel = new SelectionModel();

	private final ObservableSet<String> selectedIndicatorNames = FXCollections.observableSet();

	private final OptionsModel selectionState = new OptionsModel();

	private final Settings settings;

	private final ObservableList<LicenseAware> menu = FXCollections.observableArrayList();

	/**
	 * Drag states whose guides are on the canvas now; removeDragState checks it, so a state never
	 * added is ignored.
	 */
	private final List<DragState> dragStates = new ArrayList<>();

	/** The views on the canvas of each model element. */
	private final Map<ModelElement, List<Node>> views = new HashMap<>();

	/**
	 * The elements whose selection flag (and, for connections, ends) the canvas follows; each is
	 * listened to once, however often its view is drawn anew.
	 */
	private final Set<ModelElement> followed = new HashSet<>();

	/** The mouse tool of the current drag (rubber band, label dragger), null for none. */
	private MouseInteractionHandler dragTool;

	/** Where the current drag started (canvas coordinates), null while there is none. */
	private Point2D dragStart;

	/**
	 * Where the current drag started in the scene: the canvas shifts under the pointer while its
	 * content reaches past its left or top edge, the scene does not.
	 */
	private Point2D dragSceneStart;

	/** <code>true</code> while the current drag moves the selected nodes. */
	private boolean movingNodes;

	/** The node a connection is drawn from with a connection tool, null while none is drawn. */
	private ModelNode connectionSource;

	/** The line shown while a connection is drawn. */
	private final Line connectionLine = new Line();

	/** Every change in the history, undo and redo included, marks the document modified. */
	private final ToggleHistory.Listener markModified;

	public EditorContext(ModelDocument model) {
		this.model = model;
		this.commands = new ToggleActionHistory(model);
		this.settings = new Settings(model);
		// The listener ignores its argument: any history event, whatever it carries, sets the
		// document modified.
		this.markModified = recalculate -> model.setModified(true);
		commands.addListener(markModified);
		getStyleClass().add("editor-canvas");
		// the elements' colours are looked up by role and colour scheme
		setStyle(StyleColorRole.definitions());
		// Runs for every add and remove on the selection set. The view gets its selected flag,
		// then the model element gets the matching flag, then the OptionsModel is recomputed.
		// Setting the model flag fires followModelSelection, which selects or deselects the same
		// view again. The set already matches, so no further event follows.
		selectionModel.getSelectedItems().addListener((SetChangeListener<Object>) change -> {
			if (change.wasAdded() && change.getElementAdded() instanceof ElementSelectable) {
				((ElementSelectable) change.getElementAdded()).setSelected(true);
				setModelSelected(((ElementSelectable) change.getElementAdded()).getModelElement(), true);
			}
			if (change.wasRemoved() && change.getElementRemoved() instanceof ElementSelectable) {
				((ElementSelectable) change.getElementRemoved()).setSelected(false);
				setModelSelected(((ElementSelectable) change.getElementRemoved()).getModelElement(), false);
			}
			updateSelectionState();
		});
		// Runs once before any view exists, so the OptionsModel starts from an empty selection.
		updateSelectionState();
		// Must come after the selection listener above, so that nodes already selected in the
		// model are selected on the canvas with full bookkeeping.
		buildViews();
		addEventHandler(MouseEvent.MOUSE_PRESSED, this::onMousePressed);
		addEventHandler(MouseEvent.MOUSE_DRAGGED, this::onMouseDragged);
		addEventHandler(MouseEvent.MOUSE_RELEASED, this::onMouseReleased);
		// the tools that create or delete elements, and double clicks (edit dialogs, new element)
		addEventHandler(MouseEvent.ANY, new ClickActionHandler(this));
		addEventHandler(DragEvent.DRAG_OVER, this::onDragOver);
		addEventHandler(DragEvent.DRAG_DROPPED, this::onDragDropped);
		connectionLine.getStyleClass().add("connection-preview");
		connectionLine.setManaged(false);
		// Unmanaged and mouse-transparent, so the Pane does not lay the preview line out and it
		// takes no mouse events.
		connectionLine.setMouseTransparent(true);
	}

	private void onDragOver(DragEvent event) {
		// Only the indicator format is accepted, and only as COPY; other drags pass on unconsumed.
		if (isEnabled() && event.getDragboard().hasContent(IndicatorListPane.INDICATOR_FORMAT)) {
			event.acceptTransferModes(TransferMode.COPY);
			event.consume();
		}
	}

	/**
	 * Indicators dropped from the indicator list: on a node that takes them they become its
	 * indicators, elsewhere a new construct with them is made (named after them), as the
	 * model type's behaviour says; one undoable step.
	 */
	private void onDragDropped(DragEvent event) {
		Object content = event.getDragboard().getContent(IndicatorListPane.INDICATOR_FORMAT);
		// A disabled canvas, content that is not a String array, or an empty array returns before
		// setDropCompleted, so the drop is not reported as completed.
		if (!isEnabled() || !(content instanceof String[] names) || names.length == 0) {
			return;
		}
		List<String> indicators = List.of(names);
		DragPayload payload = new DragPayload(event, indicators);
		EditorBehavior behavior = model.getEditorType().behavior();
		// Only a node view under the drop can take the names. A drop on empty canvas, or one the
		// behaviour refuses, makes a new item instead.
		ModelElementControl hit = EventLookup.find(event, ModelElementControl.class);
		ToggleAction change;
		if (hit != null && behavior.acceptsNames(hit.getElement(), indicators)) {
			change = behavior.createItem(model, hit.getElement(), payload);
		}
		else {
			String name = ApplicationMain2.pickUniqueName(model, indicators);
			change = behavior.createLatentItem(model, name, payload, currentTool());
		}
		// The behaviour may return null to decline. Then nothing is executed and the drop is
		// reported as not completed.
		if (change != null) {
			commands.execute(change);
		}
		event.setDropCompleted(change != null);
		event.consume();
	}

	/**
	 * Puts a view on the canvas for every node and connection of the document (nodes first, as
	 * connections are drawn between their views) and keeps them in step with the document.
	 */
	private void buildViews() {
		// Two passes, because addView needs both end views to exist for a connection. A connection
		// drawn before its nodes would be skipped.
		model.getElementList().stream().filter(ModelNode.class::isInstance).forEach(this::addView);
		model.getElementList().stream().filter(Connection.class::isInstance).forEach(this::addView);
		model.getElementList().addListener((ListChangeListener<ModelElement>) change -> {
			while (change.next()) {
				// Removals are handled before additions within each change, so a replaced
				// element's old views leave before the new ones arrive.
				change.getRemoved().forEach(this::removeView);
				change.getAddedSubList().forEach(this::addView);
			}
		});
	}

	private void addView(ModelElement element) {
		// An element that already has views is left alone, so repeated calls never stack duplicate
		// views.
		if (views.containsKey(element)) {
			return;
		}
		List<Node> created = new ArrayList<>();
		// The ROOT node, and elements that are neither nodes nor connections, get no views. They
		// still get an empty entry in views below.
		if (element instanceof ModelNode node && node.getModelType() != ModelElementType.ROOT) {
			ModelElementControl control = new ModelElementControl(node);
			control.setOwner(this);
			NodeMarker marker = new NodeMarker(control);
			created.add(control);
			created.add(marker);
			getChildren().addAll(control, marker);
			// The label goes into created, the same list that is put in views, so removeView also
			// removes it with the node.
			node.whenExternalLabel(external -> {
				Label name = externalLabelView(node, external);
				created.add(name);
				getChildren().add(name);
			});
			// followed stops listeners from piling up: a node's view may be rebuilt, but its
			// selection listener is attached only the first time.
			if (followed.add(node)) {
				node.selectedProperty().addListener((v, o, selected) -> followModelSelection(node, selected));
			}
			// A node already selected in the model has its new view selected, which the selection
			// listener turns into canvas state.
			if (node.isSelected()) {
				selectionModel.select(control);
			}
		}
		else if (element instanceof Connection connection) {
			NodeLocator source = locator(connection.getSource());
			NodeLocator target = locator(connection.getTarget());
			// A connection whose end has no view yet is skipped and gets no entry in views, so a
			// later addView or redraw can still create it.
			if (source == null || target == null) {
				return;
			}
			// Listeners are attached once per connection. redraw replaces the views but keeps
			// these listeners.
			if (followed.add(connection)) {
				// A change of the source end rebuilds the whole connection view through redraw.
				connection.getSourceProperty().addListener((v, o, n) -> redraw(connection));
				connection.selectedProperty().addListener((v, o, selected) -> followModelSelection(connection, selected));
				connection.getMarkerProperty().addListener((v, o, marked) -> showEdgeMarker(connection, marked));
			}
			ZentitleProvider line = new ZentitleProvider(connection, source, target);
			line.setOwner(this);
			ElementLabel label = new ElementLabel(connection.getLabel(), line);
			created.add(line);
			created.add(line.getHandlePainter());
			created.add(label);
			// connections lie below the nodes, their labels above them
			getChildren().add(0, line);
			getChildren().add(line.getHandlePainter());
			getChildren().add(label);
		}
		// The entry is stored only now. Connections that end on this one's anchor can find its
		// view through locator only after this put, which is why their redraw comes next.
		views.put(element, created);
		if (element instanceof Connection connection) {
			// the connections that end on its middle (moderations) are drawn to this view
			connection.getLabelAnchor().getLinks().stream().filter(model.getElementList()::contains).toList().forEach(this::redraw);
		}
	}

	/**
	 * The name a node shows outside its shape (a construct's), centred below it and moved by the
	 * label's offset, as the exported image draws it; in the node's bold, italic and underline.
	 */
	private static Label externalLabelView(ModelNode node, ExternalLabel external) {
		Label name = new Label();
		name.textProperty().bind(node.nameProperty());
		// The font size is the stored size plus 10 pixels; a stored size of 2 gives -fx-font-size:
		// 12px.
		name.styleProperty().bind(Bindings.concat("-fx-text-fill: ", external.innerTextColorProperty(), "; -fx-font-size: ",
				external.fontSizeProperty().add(10), "px; -fx-font-weight: ", Bindings.when(node.fontBoldProperty()).then("bold").otherwise("normal"),
				"; -fx-font-style: ", Bindings.when(node.fontItalicProperty()).then("italic").otherwise("normal"),
				"; -fx-underline: ", node.fontUnderlinedProperty(), ";"));
		name.setMouseTransparent(true);
		// x = node x + width/2 + offsetX - label width/2. Example: a node at x 100 with width 80,
		// offset 0 and a label 40 wide gives 120. The label's width is a dependency, so it is
		// centred again when its text changes.
		name.layoutXProperty().bind(Bindings.createDoubleBinding(
				() -> node.getBounds().getX() + node.getBounds().getWidth() / 2 + external.getOffsetX() - name.getWidth() / 2,
				node.boundsProperty(), external.offsetXProperty(), name.widthProperty()));
		// Placed 5 pixels below the node's bottom edge plus offsetY. Example: node y 50, height 30
		// and offset 0 give 85.
		name.layoutYProperty().bind(Bindings.createDoubleBinding(
				() -> node.getBounds().getY() + node.getBounds().getHeight() + 5 + external.getOffsetY(),
				node.boundsProperty(), external.offsetYProperty()));
		return name;
	}

	private void removeView(ModelElement element) {
		// views.remove returns null for an element that was never drawn, so removing it does
		// nothing.
		List<Node> removed = views.remove(element);
		if (removed != null) {
			// remove also deselects each node, so a removed view leaves the selection too.
			removed.forEach(this::remove);
			// The arrow painter is not in the views list, because showEdgeMarker adds it to the
			// canvas on its own. So it is removed here explicitly.
			removed.stream().filter(ZentitleProvider.class::isInstance)
					.forEach(line -> remove(((ZentitleProvider) line).getArrowPainter()));
		}
	}

	/**
	 * The model marks elements as selected too (e.g. a construct made from dropped indicators):
	 * the canvas selects their views.
	 */
	private void followModelSelection(ModelElement element, boolean selected) {
		// The filter on getModelElement keeps only the views that stand for this element itself.
		views.getOrDefault(element, List.of()).stream()
				.filter(ElementSelectable.class::isInstance)
				.filter(view -> ((ElementSelectable) view).getModelElement() == element)
				.forEach(view -> {
					if (selected) {
						selectionModel.select(view);
					}
					else {
						selectionModel.deselect(view);
					}
				});
	}

	private static void setModelSelected(ModelElement element, boolean selected) {
		// Only nodes and connections get a selected flag here; other elements are left untouched.
		if (element instanceof ModelNode node) {
			node.setSelected(selected);
		}
		else if (element instanceof Connection connection) {
			connection.setSelected(selected);
		}
	}

	/**
	 * A marked connection shows its edge marker ("click") in its middle.
	 */
	private void showEdgeMarker(Connection connection, boolean marked) {
		views.getOrDefault(connection, List.of()).stream()
				.filter(ZentitleProvider.class::isInstance)
				.map(view -> ((ZentitleProvider) view).getArrowPainter())
				.forEach(marker -> {
					// The contains check stops a repeated true from adding the marker twice.
					// Removing a marker that is absent changes nothing.
					if (marked && !getChildren().contains(marker)) {
						getChildren().add(marker);
					}
					else if (!marked) {
						getChildren().remove(marker);
					}
				});
	}

	/**
	 * Draws the connection anew (its ends changed), if it is in the document.
	 */
	private void redraw(Connection connection) {
		removeView(connection);
		// A connection no longer in the document is only cleared, not drawn again, so listener
		// callbacks after its removal do not bring it back.
		if (model.getElementList().contains(connection)) {
			addView(connection);
		}
	}

	/**
	 * Where a connection's end lies on the canvas: the view of its node, or for a path's anchor
	 * (a moderation ends on a path) the middle of the path's view; null while there is no such
	 * view (the path's view draws it when it comes).
	 */
	private NodeLocator locator(ModelNode end) {
		// A DONGLE end has no node view of its own. Its position comes from the first connection
		// view of its link, or null if that link is not drawn yet.
		if (end.getModelType() == ModelElementType.DONGLE) {
			return views.getOrDefault(end.getDongleLink(), List.of()).stream()
					.filter(ZentitleProvider.class::isInstance)
					.map(line -> new NodeLocator((ZentitleProvider) line))
					.findFirst().orElse(null);
		}
		ModelElementControl view = nodeView(end);
		return view == null ? null : new NodeLocator(view);
	}

	private ModelElementControl nodeView(ModelNode node) {
		return views.getOrDefault(node, List.of()).stream()
				.filter(ModelElementControl.class::isInstance)
				.map(ModelElementControl.class::cast)
				.findFirst().orElse(null);
	}

	/**
	 * With the selection tool, a press on a view selects it (with SHIFT it is added to the
	 * selection) and starts moving the selected nodes, bending the connection, or the label (with ALT on a construct, the
	 * drag places its indicators on the side and at the distance of the pointer); a press on empty canvas
	 * clears the selection and starts the rubber band.
	 */
	private void onMousePressed(MouseEvent event) {
		// Connection tools take precedence over selection: the press starts the preview line and
		// nothing else.
		if (isEnabled() && currentTool() != null && currentTool().isConnectionTool() && event.isPrimaryButtonDown()) {
			startConnection(event);
			return;
		}
		// Only the primary button with the selection tool starts a drag. Other presses leave
		// dragStart null, so the following drag and release events are ignored.
		if (!isEnabled() || currentTool() != EditorTool.SELECTION || !event.isPrimaryButtonDown()) {
			return;
		}
		dragStart = new Point2D(event.getX(), event.getY());
		dragSceneStart = new Point2D(event.getSceneX(), event.getSceneY());
		InfoProvider handle = EventLookup.find(event, InfoProvider.class);
		ElementSelectable hit = EventLookup.find(event, ElementSelectable.class);
		// A bendpoint handle takes precedence over any selectable view found for the same press.
		if (handle != null) {
			// a bendpoint's handle: the drag moves the bend, the connection stays selected
			movingNodes = false;
			dragTool = CanvasTools.bendpoint(handle);
		}
		else if (hit != null && hit.isSelectable()) {
			// Without SHIFT, pressing a view that is already selected keeps the whole selection so
			// the group drags together. Pressing an unselected view replaces the selection.
			if (!event.isShiftDown() && !selectionModel.isSelected(hit)) {
				selectionModel.clear();
			}
			selectionModel.select(hit);
			// Only movable node views move with the selection. Connections and labels are dragged
			// through dragTool instead.
			movingNodes = hit.isMovable() && hit.getModelElement() instanceof ModelNode;
			dragTool = hit instanceof ElementLabel label ? LabelTools.labelDragger(label) : null;
			// A connection line replaces the label dragger chosen just above.
			if (hit instanceof ZentitleProvider line) {
				dragTool = CanvasTools.bendpoint(line);
			}
			// This check comes last so that, with ALT, it overrides the moving and dragTool
			// choices made above.
			if (event.isAltDown() && hit.getModelElement() instanceof ModelNode node
					&& node.getModelType().hasCharacteristic(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN)) {
				movingNodes = false;
				dragTool = CanvasTools.nodeResize(node);
			}
		}
		else {
			// SHIFT on empty canvas keeps the current selection while the rubber band starts.
			if (!event.isShiftDown()) {
				selectionModel.clear();
			}
			movingNodes = false;
			dragTool = CanvasTools.selectionRectangle();
		}
		// dragTool stays null for a plain node move; the offset then drives translate values
		// instead.
		if (dragTool != null) {
			dragTool.onPress(this, event, dragStart);
		}
	}

	private void onMouseDragged(MouseEvent event) {
		// While a connection is drawn, only the preview line's end follows the pointer.
		if (connectionSource != null) {
			connectionLine.setEndX(event.getX());
			connectionLine.setEndY(event.getY());
			return;
		}
		if (dragStart == null) {
			return;
		}
		Point2D offset = dragOffset(event);
		if (movingNodes) {
			// the views follow the pointer; the model changes once, when the button is released
			movedNodeViews().forEach(view -> {
				view.setTranslateX(offset.getX());
				view.setTranslateY(offset.getY());
			});
		}
		else if (dragTool != null) {
			dragTool.onDrag(this, event, offset);
		}
	}

	private void onMouseReleased(MouseEvent event) {
		// finishConnection runs wherever the button is released; it removes the preview and clears
		// connectionSource.
		if (connectionSource != null) {
			finishConnection(event);
			return;
		}
		if (dragStart == null) {
			return;
		}
		Point2D offset = dragOffset(event);
		if (movingNodes) {
			ChangeSet moves = new ChangeSet();
			movedNodeViews().forEach(view -> {
				// The translate is reset before the new position is recorded, so after the command
				// runs the model bounds alone place the view.
				view.setTranslateX(0);
				view.setTranslateY(0);
				ModelNode node = view.getElement();
				// New position = model position + drag offset. Example: a node at (40, 60) dragged
				// by (10, -5) is recorded at (50, 55).
				moves.add(PropertyBinding.bindElementValue(node,
						node.getBounds().withPosition(node.getX() + offset.getX(), node.getY() + offset.getY())));
			});
			// All moved nodes go into one ChangeSet, so one undo restores them all. A click
			// without movement (offset 0) records nothing.
			if (!moves.isEmpty() && offset.magnitude() > 0) {
				commands.execute(moves);
			}
		}
		if (dragTool != null) {
			dragTool.onRelease(this, event);
		}
		// Clearing the drag fields ends the gesture, so drag events without a new press are
		// ignored.
		dragTool = null;
		dragStart = null;
		movingNodes = false;
	}

	/**
	 * @return How far the pointer moved since the press, in canvas units, however the canvas
	 *         shifted in the meantime.
	 */
	public Point2D dragOffset(MouseEvent event) {
		// Both points are converted with the canvas's current transform, so a shift of the canvas
		// during the drag cancels out. Valid only while a drag is active, since dragSceneStart is
		// set only by a press.
		return sceneToLocal(event.getSceneX(), event.getSceneY()).subtract(sceneToLocal(dragSceneStart));
	}

	/**
	 * A press with a connection tool on a node starts a connection from it.
	 */
	private void startConnection(MouseEvent event) {
		ModelElementControl hit = EventLookup.find(event, ModelElementControl.class);
		// A press outside any node starts nothing. The following drag and release then fall
		// through with dragStart null and are ignored.
		if (hit == null) {
			return;
		}
		connectionSource = hit.getElement();
		// The targets are marked as soon as the drag starts and stay marked until the release.
		markTargets(connectionSource, currentTool());
		// Falls back to the press position when the node view reports no centre.
		Point2D start = hit.getCenter() != null ? hit.getCenter() : new Point2D(event.getX(), event.getY());
		connectionLine.setStartX(start.getX());
		connectionLine.setStartY(start.getY());
		connectionLine.setEndX(event.getX());
		connectionLine.setEndY(event.getY());
		getChildren().add(connectionLine);
	}

	/**
	 * Releasing on another node connects the two, if the model type allows it; one undoable step.
	 */
	private void finishConnection(MouseEvent event) {
		// The preview and the source are cleared first, so the gesture ends even when no
		// connection is made.
		getChildren().remove(connectionLine);
		ModelNode source = connectionSource;
		connectionSource = null;
		// Finds a marked connection whose arrow painter holds the release point. This must run
		// before markTargets clears the marks, which the filter depends on.
		Connection markedTarget = model.getGroups().stream()
				.filter(Connection::isMarked)
				.filter(connection -> views.getOrDefault(connection, List.of()).stream()
						.filter(ZentitleProvider.class::isInstance)
						.map(view -> ((ZentitleProvider) view).getArrowPainter())
						.anyMatch(marker -> marker.getBoundsInParent().contains(event.getX(), event.getY())))
				.findFirst().orElse(null);
		markTargets(null, null);
		// Hit-tests the bounds of every visible node view rather than using the event target,
		// because JavaFX delivers the release to the node that was pressed. The source itself is
		// excluded.
		ModelNode target = getElementList().stream()
				.filter(ModelElementControl.class::isInstance)
				.map(ModelElementControl.class::cast)
				.filter(view -> view.isVisible() && view.getBoundsInParent().contains(event.getX(), event.getY()))
				.map(ModelElementControl::getElement)
				.filter(node -> node != source)
				.findFirst().orElse(null);
		EditorTool tool = currentTool();
		EditorBehavior behavior = model.getEditorType().behavior();
		ToggleAction change = null;
		// A node under the pointer takes precedence; a connection marker counts only when no node
		// was hit.
		if (target != null && behavior.canConnect(source, target, tool)) {
			change = behavior.createConnectionItems(source, target, tool);
		}
		else if (target == null && markedTarget != null) {
			// released on the marker of a connection: the node connects to the connection
			change = behavior.createConnectorItems(source, markedTarget, tool);
		}
		if (change != null) {
			commands.execute(change);
		}
	}

	/**
	 * While a connection is drawn from <code>source</code>, the special markers (if shown) mark
	 * the nodes and connections it may end on; for null every marker is cleared.
	 */
	private void markTargets(ModelNode source, EditorTool tool) {
		EditorBehavior behavior = model.getEditorType().behavior();
		// Markers show only when the settings flag is on. With it off every mark is set false,
		// which also clears marks left from before.
		boolean show = source != null && settings.showSpecialMarkersProperty().get();
		model.getVariables().forEach(node -> node.markerVisibleProperty()
				.set(show && node != source && behavior.canConnect(source, node, tool)));
		model.getGroups().forEach(connection -> connection.getMarkerProperty()
				.set(show && behavior.canConnectToLatent(source, connection, tool)));
	}

	/**
	 * @return The views of the selected nodes and of the nodes that move with them, as their types
	 *         say (a construct's indicators, their error terms).
	 */
	private List<ModelElementControl> movedNodeViews() {
		return movedNodes().stream().map(this::nodeView).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * @return The selected nodes and the nodes that move with them, as their types say (a
	 *         construct's indicators, their error terms).
	 */
	public Set<ModelNode> movedNodes() {
		Set<ModelNode> moved = new java.util.LinkedHashSet<>();
		// A breadth-first walk: each node adds the neighbours linked by its type's
		// movable-children characteristic. moved.add skips nodes already seen, so cycles and
		// shared children end the walk.
		List<ModelNode> open = new ArrayList<>(getSelectedNodes(null));
		while (!open.isEmpty()) {
			// remove(0) makes the order first-in, first-out, and the LinkedHashSet keeps that
			// order in the result.
			ModelNode node = open.remove(0);
			if (moved.add(node)) {
				node.getModelType().getCharacteristicOfMovableChildren()
						.ifPresent(characteristic -> open.addAll(node.neighboursWith(true, characteristic)));
			}
		}
		return moved;
	}

	public ModelDocument getModel() {
		return model;
	}

	public ModelDocument getDocument() {
		return model;
	}

	public ModelDocument getRootElement() {
		return model;
	}

	public ModelDocument getEditor() {
		return model;
	}

	public ModelDocument getDiagram() {
		return model;
	}

	public boolean isEnabled() {
		// Follows the node's disabled state, so disabling this canvas or a parent turns off tools,
		// drops and the settings dialog.
		return !isDisabled();
	}

	/**
	 * @return The names of the indicators selected in the indicator list.
	 */
	public ObservableSet<String> getSelectedIndicatorNames() {
		return selectedIndicatorNames;
	}

	public void setSelectedIndicatorNames(Set<String> names) {
		// The content is replaced in place, so listeners on the returned set keep working; they
		// see a clear, then the additions.
		selectedIndicatorNames.clear();
		selectedIndicatorNames.addAll(names);
	}

	public ToggleActionHistory commands() {
		return commands;
	}

	public ToggleActionHistory getCommandStack() {
		return commands;
	}

	public EditorTool currentTool() {
		return tool.get();
	}

	public ObjectProperty<EditorTool> toolProperty() {
		return tool;
	}

	public void setTool(EditorTool editorTool) {
		tool.set(editorTool);
	}

	/**
	 * Switches to the given tool and clears the selection, as a new tool starts a new gesture.
	 */
	public void selectTool(EditorTool editorTool) {
		// Clearing first fires a deselection for every view before listeners on the tool property
		// see the new tool.
		selectionModel.clear();
		setTool(editorTool);
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * @return What the current selection allows; the toolbar and the editor actions bind to it.
	 */
	public OptionsModel getSelectionState() {
		return selectionState;
	}

	/**
	 * @return The view settings of this editor.
	 */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * @return The objects told when the editor is activated or deactivated.
	 */
	public ObservableList<LicenseAware> getMenu() {
		return menu;
	}

	/**
	 * Tells every registered object that the editor became active or inactive.
	 */
	public void refreshOnActivate(boolean active) {
		// Iterates over a copy, so a listener may change menu during the call without a
		// ConcurrentModificationException.
		new ArrayList<>(menu).forEach(listener -> listener.refreshOnActivate(active));
	}

	/**
	 * @return The model elements of the selected views, in the order they were selected.
	 */
	public List<ModelElement> getSelectedElements() {
		// The items come from a LinkedHashSet, hence selection order. distinct drops repeats when
		// several selected views stand for one element.
		return selectionModel.getSelectedItems().stream()
				.filter(ModelContext.class::isInstance)
				.map(item -> ((ModelContext) item).getModelElement())
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * @return The selected elements that are of the given class.
	 */
	public <E> List<E> findAll(Class<E> type) {
		return getSelectedElements().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/**
	 * @return The selected model nodes whose type has the given characteristic (all selected
	 *         nodes for null).
	 */
	public List<ModelNode> getSelectedNodes(ModelCharacteristic characteristic) {
		return getSelectedElements().stream()
				.filter(ModelNode.class::isInstance)
				.map(ModelNode.class::cast)
				.filter(node -> characteristic == null || node.getModelType().hasCharacteristic(characteristic))
				.collect(Collectors.toList());
	}

	/**
	 * @return The selected connections.
	 */
	public List<Connection> getSelectedConnections() {
		return getSelectedElements().stream()
				.filter(Connection.class::isInstance)
				.map(Connection.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * @return The root element: the document, which holds the canvas colours.
	 */
	public StyledElement getElement() {
		return model;
	}

	/**
	 * @return The selected elements that carry a style.
	 */
	public List<StyledElement> getSelectedStyledElements() {
		return getSelectedElements().stream()
				.filter(StyledElement.class::isInstance)
				.map(StyledElement.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * Starts showing the snap guides of a drag.
	 */
	public void addDragState(DragState state) {
		dragStates.add(state);
		// The guides are appended after the current children, so they are drawn above the existing
		// views.
		getChildren().addAll(state.getGuides());
	}

	/**
	 * Stops showing the snap guides of a drag.
	 */
	public void removeDragState(DragState state) {
		// Null, or a state that was never added or is already removed, changes nothing.
		if (state != null && dragStates.remove(state)) {
			getChildren().removeAll(state.getGuides());
		}
	}

	/**
	 * Recomputes what the selection allows from the selected elements.
	 */
	private void updateSelectionState() {
		List<ModelElement> selected = getSelectedElements();
		List<StyledElement> styled = selected.stream()
				.filter(StyledElement.class::isInstance)
				.map(StyledElement.class::cast)
				.collect(Collectors.toList());
		List<ModelNode> nodes = getSelectedNodes(null);
		// POSTIT nodes count as boxes and all other node types as variables; a mixed selection
		// sets both flags.
		boolean boxes = nodes.stream().anyMatch(n -> n.getModelType() == ModelElementType.POSTIT);
		boolean variables = nodes.stream().anyMatch(n -> n.getModelType() != ModelElementType.POSTIT);
		boolean connections = selected.stream().anyMatch(Connection.class::isInstance);
		OptionsModel state = selectionState;
		// A font toggle is on only when every styled element has the flag TRUE. A null value
		// counts as off, and an empty selection turns it off.
		state.bold.set(!styled.isEmpty() && styled.stream().allMatch(e -> Boolean.TRUE.equals(e.getFontBold())));
		state.italic.set(!styled.isEmpty() && styled.stream().allMatch(e -> Boolean.TRUE.equals(e.getFontItalic())));
		state.underline.set(!styled.isEmpty() && styled.stream().allMatch(e -> Boolean.TRUE.equals(e.getFontUnderlined())));
		state.nodesSelected.set(variables);
		state.boxesSelected.set(boxes);
		state.connectionsSelected.set(connections);
		state.textDisabled.set(styled.isEmpty());
		state.indicatorsAvailable.set(!getSelectedNodes(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN).isEmpty());
		// Alignment needs at least two nodes, or one node whose type may have movable children.
		state.alignmentAvailable.set(nodes.size() > 1 || state.indicatorsAvailable.get());
		// Deleting is offered when any selected element's type is selectable.
		state.canDelete.set(selected.stream().anyMatch(e -> e.getModelType().isSelectable()));
		// The settings dialog is offered only for exactly one selected node whose type names a
		// dialog, and never on a disabled canvas.
		state.editSettingsEnabled.set(isEnabled() && nodes.size() == 1 && nodes.get(0).getModelType().getEditDialogType() != null);
		state.canMatchWidth.set(nodes.size() > 1);
		state.connectorEditingEnabled.set(connections);
		state.propertyEditingDisabled.set(styled.isEmpty());
		// border width applies to everything with a border, the routing style to connections
		state.borderWidthEnabled.set(variables || boxes || connections);
		state.routingStyleEnabled.set(connections);
		state.selectedFactors.set(styled);
	}

	/**
	 * @return The views on the canvas that stand for a model element.
	 */
	public List<ModelContext> getElementList() {
		// Reads the current children on each call, so views added or removed show at once.
		return getChildren().stream()
				.filter(ModelContext.class::isInstance)
				.map(ModelContext.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * Selects every selectable element view on the canvas.
	 */
	public void selectAll() {
		getElementList().stream()
				.filter(ModelContext::isSelectable)
				.forEach(selectionModel::select);
	}

	public void add(Node node) {
		getChildren().add(node);
	}

	public void remove(Node node) {
		// Deselecting along with removal keeps the selection from holding views that are no longer
		// on the canvas.
		getChildren().remove(node);
		selectionModel.deselect(node);
	}

	/**
	 * The view settings of one editor: whether it shows the special markers and the alignment
	 * guides (both saved with the document), its colours and theme.
	 */
	public static class Settings {

		private final ModelDocument document;

		Settings(ModelDocument document) {
			this.document = document;
		}

		/**
		 * The document stores it as "show labels" (saved as showSpecialMarkers).
		 */
		public BooleanProperty showSpecialMarkersProperty() {
			return document.showLabelsProperty();
		}

		/**
		 * The document stores it as "show values" (saved as snapToGrid).
		 */
		public BooleanProperty showAlignmentToolsProperty() {
			return document.showValuesProperty();
		}

		/**
		 * Dragged elements snap to the others while the alignment guides are shown.
		 */
		public boolean isSnapEnabled() {
			// Reads the same document value as showAlignmentToolsProperty, so the two always
			// agree.
			return document.isShowValues();
		}

		public String getBackgroundColor() {
			return document.getBackgroundColor();
		}

		public PathColorScheme getThemeType() {
			return document.getThemeType();
		}
	}

	/**
	 * The selected items of the canvas (element views, or the canvas itself for the root).
	 */
	public static class SelectionModel {

		/**
		 * Insertion-ordered, which getSelectedElements relies on for selection order. Adding an
		 * item already present changes nothing and fires no event.
		 */
		private final ObservableSet<Object> selected = FXCollections.observableSet(new java.util.LinkedHashSet<>());

		public void select(Object item) {
			selected.add(item);
		}

		public void deselect(Object item) {
			selected.remove(item);
		}

		public void clear() {
			selected.clear();
		}

		public boolean isSelected(Object item) {
			return selected.contains(item);
		}

		public ObservableSet<Object> getSelectedItems() {
			return selected;
		}
	}
}
