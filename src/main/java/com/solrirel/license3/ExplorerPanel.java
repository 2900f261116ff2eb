/*
 * Shows the workspace as a two-level JavaFX tree: project nodes with their files, and one node
 * with a null value holding the archived projects. It keeps ExplorerSelection in step with the
 * tree's selection. Every event passed to put rebuilds the tree through reload, and a focus event
 * then selects the project. Mouse, keyboard and context-menu actions all work through the shared
 * selection, so they act on what updateSelection last published. The constructor stores itself as
 * the static instance, so getInstance returns the last panel built.
 */
package com.solrirel.license3;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.solrirel.ThDut9Ze6MafaTV.CopyAction;
import com.solrirel.ThDut9Ze6MafaTV.CreateProjectAction;
import com.solrirel.ThDut9Ze6MafaTV.DuplicateResourceAction;
import com.solrirel.ThDut9Ze6MafaTV.FilesCloseEntry;
import com.solrirel.ThDut9Ze6MafaTV.FilesExportEntry;
import com.solrirel.ThDut9Ze6MafaTV.FilesImportEntry;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.ThDut9Ze6MafaTV.PasteResourceAction;
import com.solrirel.ThDut9Ze6MafaTV.RenameResourceAction;
import com.solrirel.ThDut9Ze6MafaTV.RestoreProjectAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.KeyValueStore;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.Translation;
import com.solrirel.resources.core.Project;

/**
 * The tree of the project explorer: the projects of the workspace with their files, and the
 * archived projects. What is selected goes to {@link ExplorerSelection}; the tree is read again
 * whenever the workspace or its content changes. A double click opens a model file in the model
 * editor.
 */
public class ExplorerPanel extends VBox implements KeyValueStore {

	/**
	 * Null until a panel is built; each new panel replaces it.
	 */
	private static ExplorerPanel instance;

	public static ExplorerPanel getInstance() {
		return instance;
	}

	/**
	 * The root holds no value and stays hidden; reload rebuilds its children each time.
	 */
	private final TreeView<KeyStoreBase> tree = new TreeView<>(new TreeItem<>());

	private final ExplorerSelection selection = ExplorerSelection.getInstance();

	/**
	 * Kept in a field because both the context menu and the key handler use this same action.
	 */
	private final RenameResourceAction rename = new RenameResourceAction();

	public ExplorerPanel() {
		instance = this;
		getStyleClass().add("explorer-panel");
		tree.setShowRoot(false);
		// With multiple selection, deletion and the menu actions can act on several items;
		// updateSelection forwards all of them.
		tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		tree.setCellFactory(t -> new ItemCell());
		// Any change to the selected items republishes the whole selection, including the clearing
		// done by reload.
		tree.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<TreeItem<KeyStoreBase>>) c -> updateSelection());
		tree.setContextMenu(createContextMenu());
		tree.setOnMouseClicked(e -> {
			// The checks run in order: a model document wins over a data file, and a single option
			// is handled only when neither is selected.
			if (e.getClickCount() == 2 && selection.getDocument() != null) {
				openModel(selection.getDocument());
			} else if (e.getClickCount() == 2 && selection.getDataFile() != null) {
				// a data file opens in the data file view, which shows the explorer's data file
				ReportSession.getInstance().open(ToolbarItem.DATAFILE_EDITOR);
			} else if (e.getClickCount() == 2 && selection.getOptions().size() == 1) {
				ReportSession.getInstance().handle(selection.getOptions().get(0));
			}
		});
		tree.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.DELETE) {
				deleteSelectedFiles();
			} else if (rename.getAccellerator().match(e) && !rename.disabledProperty().get()) {
				rename.execute();
			}
		});
		VBox.setVgrow(tree, Priority.ALWAYS);
		getChildren().add(tree);

		// Switching to another workspace rebuilds the tree; changes inside the workspace arrive
		// through put.
		WorkspaceManager.current().workspaceProperty().addListener((o, oldValue, newValue) -> reload());
		SimpleEventBus.getInstance().report(this);
		// Fills the tree for the workspace already open when the panel is built.
		reload();
	}

	/** Reads the workspace again; what was expanded stays expanded. */
	public void reload() {
		// Expanded projects are remembered by name, because reload replaces every TreeItem.
		Set<String> expanded = new java.util.HashSet<>();
		for (TreeItem<KeyStoreBase> item : tree.getRoot().getChildren()) {
			if (item.isExpanded() && item.getValue() != null) {
				expanded.add(item.getValue().getName());
			}
		}
		// Clearing first makes updateSelection publish an empty selection, so ExplorerSelection
		// never holds items from the old tree.
		tree.getSelectionModel().clearSelection();
		tree.getRoot().getChildren().clear();
		Project workspace = WorkspaceManager.current().workspaceProperty().get();
		// With no workspace the tree stays empty.
		if (workspace == null) {
			return;
		}
		for (Workspace project : workspace.getWorkspaces()) {
			TreeItem<KeyStoreBase> projectItem = new TreeItem<>(project);
			for (Attachment file : project.listItems()) {
				projectItem.getChildren().add(new TreeItem<>(file));
			}
			// Projects with the same name share the same remembered expanded state.
			projectItem.setExpanded(expanded.contains(project.getName()));
			tree.getRoot().getChildren().add(projectItem);
		}
		List<ProjectFolder> archived = workspace.getArchivedProjects();
		if (!archived.isEmpty()) {
			// The archive node carries a null value. ItemCell shows it as the archive folder, and
			// updateSelection leaves it out of the selection.
			TreeItem<KeyStoreBase> archive = new TreeItem<>(null);
			archived.forEach(a -> archive.getChildren().add(new TreeItem<>(a)));
			archive.setExpanded(expanded.contains(Project.ARCHIVE_FOLDER));
			tree.getRoot().getChildren().add(archive);
		}
	}

	public void expandAll() {
		tree.getRoot().getChildren().forEach(i -> i.setExpanded(true));
	}

	public void collapseAll() {
		tree.getRoot().getChildren().forEach(i -> i.setExpanded(false));
	}

	/** Selects a project of the tree and shows it open. */
	public void focus(KeyStoreBase item) {
		for (TreeItem<KeyStoreBase> node : tree.getRoot().getChildren()) {
			// Only top-level nodes are compared, so a file cannot be focused. The selection is
			// cleared for each match, so the last matching node ends up selected.
			if (item.equals(node.getValue())) {
				node.setExpanded(true);
				tree.getSelectionModel().clearSelection();
				tree.getSelectionModel().select(node);
				tree.scrollTo(tree.getRow(node));
			}
		}
	}

	private void updateSelection() {
		List<KeyStoreBase> items = new ArrayList<>();
		// Null items and the archive node are dropped, so the selection holds only projects, files
		// and archived projects.
		for (TreeItem<KeyStoreBase> item : tree.getSelectionModel().getSelectedItems()) {
			if (item != null && item.getValue() != null) {
				items.add(item.getValue());
			}
		}
		selection.setTags(items);
	}

	/** Opens a model file in the model editor. */
	private void openModel(ProjectDocument document) {
		// If the editor's confirmRelease returns false, nothing is loaded.
		if (!ModelEditorPane.getInstance().confirmRelease()) {
			return;
		}
		ModelDocument model = ModelFileService.getInstance().load(document.getFile().toPath());
		// A null model is treated as an unsupported file type and reported to the user.
		if (model == null) {
			Dialogs.showError(Translation.ProjectExplorer_could_not_open_file, Translation.ProjectExplorer_file_type_not_supported);
			return;
		}
		// The document becomes the model's owner before the editor receives the model.
		model.setOwner(document);
		ModelEditorPane.getInstance().setModel(model);
		ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
	}

	private void deleteSelectedFiles() {
		// Delete does nothing while the selection is not editable.
		if (!selection.editableProperty().get()) {
			return;
		}
		// Works on a copy, because each FILE_DELETED event reaches put, which reloads the tree and
		// clears the selection.
		for (Attachment file : new ArrayList<>(selection.getAttachments())) {
			// Each file is confirmed separately; a refusal skips only that file.
			if (Dialogs.confirmDelete(file.getName())) {
				// A failed delete shows a notice and the loop continues with the next file.
				if (file.delete()) {
					SimpleEventBus.getInstance().report(StoreKey.FILE_DELETED, file);
				} else {
					Dialogs.notifyActionProblem();
				}
			}
		}
	}

	private ContextMenu createContextMenu() {
		ContextMenu menu = new ContextMenu();
		menu.getItems().addAll(item(new CreateProjectAction()), item(new FilesImportEntry()), new SeparatorMenuItem(),
				item(rename), item(new DuplicateResourceAction()), item(new CopyAction()),
				item(new PasteResourceAction()), new SeparatorMenuItem(), item(new FilesExportEntry()),
				item(new com.solrirel.ThDut9Ze6MafaTV.CompareReportsAction()),
				item(new FilesCloseEntry()), item(new RestoreProjectAction()), new SeparatorMenuItem(),
				item(new com.solrirel.ThDut9Ze6MafaTV.ExpandAllProjectsAction()),
				item(new com.solrirel.ThDut9Ze6MafaTV.LicenseServerProvider()));
		return menu;
	}

	/**
	 * The item's disabled state is bound rather than copied, so the item follows later changes of
	 * the action. Actions without an icon or a disabled property simply omit those parts.
	 */
	private static MenuItem item(MenuAction action) {
		MenuItem item = new MenuItem(action.getTranslationKey().translation());
		if (action.getIcon() != null) {
			item.setGraphic(action.getIcon().createNode());
		}
		if (action.disabledProperty() != null) {
			item.disableProperty().bind(action.disabledProperty());
		}
		item.setOnAction(e -> action.execute());
		return item;
	}

	@Override
	public void put(StoreKey key, Object value) {
		// Every event rebuilds the tree, whatever its key. PROJECT_FOCUS then selects the project,
		// which has to come after reload because reload clears the selection.
		reload();
		if (key == StoreKey.PROJECT_FOCUS && value instanceof KeyStoreBase) {
			focus((KeyStoreBase) value);
		}
	}

	@Override
	public Set<StoreKey> keys() {
		// Any of these keys leads to a reload in put.
		return EnumSet.of(StoreKey.PROJECT_ADDED, StoreKey.PROJECT_FOCUS, StoreKey.RESOURCE_ADDED,
				StoreKey.RESOURCE_RENAMED, StoreKey.FILE_DELETED);
	}

	private static class ItemCell extends TreeCell<KeyStoreBase> {
		@Override
		protected void updateItem(KeyStoreBase item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused, so an empty cell must clear both text and graphic; a null value
			// marks the archive node.
			if (empty) {
				setText(null);
				setGraphic(null);
			} else if (item == null) {
				setText(Project.ARCHIVE_FOLDER);
				setGraphic(Icon.FOLDER.createNode());
			} else {
				setText(item.getName());
				// Files get the file icon; projects and archived projects get the folder icon.
				setGraphic((item instanceof Attachment ? Icon.FILE : Icon.FOLDER).createNode());
			}
		}
	}
}
