package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.modeling.common.license.LicenseAware;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ToggleActionHistory;

/**
 * The editor canvas of one model document: holds the element views, the current tool, the
 * selection and the command history through which every change of the document runs.
 */
public class EditorContext extends Pane {

	private final ModelDocument model;

	private final ToggleActionHistory commands;

	private final ObjectProperty<EditorTool> tool = new SimpleObjectProperty<>(EditorTool.SELECTION);

	private final SelectionModel selectionModel = new SelectionModel();

	private final ObservableSet<String> selectedIndicatorNames = FXCollections.observableSet();

	private final OptionsModel selectionState = new OptionsModel();

	private final Settings settings;

	private final ObservableList<LicenseAware> menu = FXCollections.observableArrayList();

	private final List<DragState> dragStates = new ArrayList<>();

	public EditorContext(ModelDocument model) {
		this.model = model;
		this.commands = new ToggleActionHistory(model);
		this.settings = new Settings(model);
		getStyleClass().add("editor-canvas");
		selectionModel.getSelectedItems().addListener((SetChangeListener<Object>) change -> {
			if (change.wasAdded() && change.getElementAdded() instanceof ElementSelectable) {
				((ElementSelectable) change.getElementAdded()).setSelected(true);
			}
			if (change.wasRemoved() && change.getElementRemoved() instanceof ElementSelectable) {
				((ElementSelectable) change.getElementRemoved()).setSelected(false);
			}
			updateSelectionState();
		});
		updateSelectionState();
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
		return !isDisabled();
	}

	/**
	 * @return The names of the indicators selected in the indicator list.
	 */
	public ObservableSet<String> getSelectedIndicatorNames() {
		return selectedIndicatorNames;
	}

	public void setSelectedIndicatorNames(Set<String> names) {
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
		new ArrayList<>(menu).forEach(listener -> listener.refreshOnActivate(active));
	}

	/**
	 * @return The model elements of the selected views, in no particular order.
	 */
	public List<ModelElement> getSelectedElements() {
		return selectionModel.getSelectedItems().stream()
				.filter(ModelContext.class::isInstance)
				.map(item -> ((ModelContext) item).getModelElement())
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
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
		getChildren().addAll(state.getGuides());
	}

	/**
	 * Stops showing the snap guides of a drag.
	 */
	public void removeDragState(DragState state) {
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
		boolean boxes = nodes.stream().anyMatch(n -> n.getModelType() == ModelElementType.POSTIT);
		boolean variables = nodes.stream().anyMatch(n -> n.getModelType() != ModelElementType.POSTIT);
		boolean connections = selected.stream().anyMatch(Connection.class::isInstance);
		OptionsModel state = selectionState;
		state.bold.set(!styled.isEmpty() && styled.stream().allMatch(e -> Boolean.TRUE.equals(e.getFontBold())));
		state.italic.set(!styled.isEmpty() && styled.stream().allMatch(e -> Boolean.TRUE.equals(e.getFontItalic())));
		state.underline.set(!styled.isEmpty() && styled.stream().allMatch(e -> Boolean.TRUE.equals(e.getFontUnderlined())));
		state.nodesSelected.set(variables);
		state.boxesSelected.set(boxes);
		state.connectionsSelected.set(connections);
		state.textDisabled.set(styled.isEmpty());
		state.indicatorsAvailable.set(!getSelectedNodes(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN).isEmpty());
		state.alignmentAvailable.set(nodes.size() > 1 || state.indicatorsAvailable.get());
		state.canDelete.set(selected.stream().anyMatch(e -> e.getModelType().isSelectable()));
		state.editSettingsEnabled.set(isEnabled());
		state.canMatchWidth.set(nodes.size() > 1);
		state.connectorEditingEnabled.set(connections);
		state.propertyEditingDisabled.set(styled.isEmpty());
		// border width applies to everything with a border, the routing style to connections
		state.flagP.set(variables || boxes || connections);
		state.flagW.set(connections);
		state.selectedFactors.set(styled);
	}

	/**
	 * @return The views on the canvas that stand for a model element.
	 */
	public List<ModelContext> getElementList() {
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
		getChildren().remove(node);
		selectionModel.deselect(node);
	}

	/**
	 * The view settings of one editor: the markers and alignment guides it shows; colours and
	 * theme come from the document.
	 */
	public static class Settings {

		private final ModelDocument document;

		private final BooleanProperty showSpecialMarkers = new SimpleBooleanProperty(true);

		private final BooleanProperty showAlignmentTools = new SimpleBooleanProperty(true);

		Settings(ModelDocument document) {
			this.document = document;
		}

		public BooleanProperty showSpecialMarkersProperty() {
			return showSpecialMarkers;
		}

		public BooleanProperty showAlignmentToolsProperty() {
			return showAlignmentTools;
		}

		/**
		 * Dragged elements snap to the others while the alignment guides are shown.
		 */
		public boolean isSnapEnabled() {
			return showAlignmentTools.get();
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

		private final ObservableSet<Object> selected = FXCollections.observableSet();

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
