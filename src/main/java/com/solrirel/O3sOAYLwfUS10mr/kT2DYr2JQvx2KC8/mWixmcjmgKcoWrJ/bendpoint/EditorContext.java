package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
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

	public EditorContext(ModelDocument model) {
		this.model = model;
		this.commands = new ToggleActionHistory(model);
		getStyleClass().add("editor-canvas");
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
