/*
 * A dialog for choosing a root directory and, from its visible subdirectories, the projects to
 * import. The browse button sets rootDirectory and its name, then reloadProjects refills
 * projectDirectories, which the list view shows. selectedProjects is the list's live multiple
 * selection, and the import action stays disabled while it is empty. selectedProjects is assigned
 * in buildContent, so getSelectedProjects and disableCondition need that to have run first.
 */
package com.solrirel.ui.dialog;

import com.solrirel.licensing.icons.Icon;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import com.solrirel.licensing9.Translation;
import com.solrirel.licensing2.CellTag;
import com.solrirel.ui.dialog.ControlFactory;

public class ProjectImportPane extends BaseDialog {

    /**
     * Null until a directory is chosen; reloadProjects does nothing while it is null.
     */
    private SimpleObjectProperty<File> rootDirectory = new SimpleObjectProperty<>();

    /**
     * Shown in bold beside the root directory caption.
     */
    private SimpleStringProperty rootDirectoryName = new SimpleStringProperty();

    /**
     * Backs the list view; cleared and refilled on each reload.
     */
    private ObservableList<File> projectDirectories = FXCollections.observableArrayList();

    /**
     * Null until buildContent runs; then the selection model's live list of selected folders.
     */
    private ObservableList<File> selectedProjects;

    public ProjectImportPane() {
        super(Translation.ProjectExplorer_import_projects, DialogAction.cancel, DialogAction.importData);
    }

    private void chooseRootDirectory() {
        DirectoryChooser chooser = new DirectoryChooser();
        // The chooser is owned by the dialog's window and returns null when cancelled.
        File f = chooser.showDialog(getDialog().getDialogPane().getScene().getWindow());
        // After a cancel the previous root stays, and the list is still reloaded from it below.
        if (f != null && f.isDirectory()) {
            rootDirectory.set(f);
            rootDirectoryName.set(f.getName());
        }
        reloadProjects();
    }

    @Override
    protected ObservableValue<Boolean> disableCondition(DialogAction action) {
        if (action == DialogAction.importData) {
            // Follows the live selection, so selecting or clearing items toggles the import
            // button.
            return Bindings.isEmpty(selectedProjects);
        }
        return null;
    }

    protected Boolean isProjectsButton(DialogAction action) {
        return action == DialogAction.importData;
    }

    @Override
    protected void buildContent(VBox content) {
        content.getChildren().add(new HBox(10, ControlFactory.createLabel(Translation.ProjectExplorer_select_root_directory), ControlFactory.createLabel(rootDirectoryName, CellTag.BOLD)));
        Button chooseRootDir = new Button(Translation.ProjectExplorer_browse.translation());
        chooseRootDir.setOnAction((ae) -> chooseRootDirectory());
        content.getChildren().add(chooseRootDir);

        content.getChildren().add(ControlFactory.createLabel(Translation.ProjectExplorer_projects));

        ListView<File> existingProjects = new ListView<>();
        existingProjects.setPrefSize(500, 200);
        // The list view and this dialog share the same projectDirectories list, so reloads show
        // without rebinding.
        existingProjects.itemsProperty().bind(new SimpleObjectProperty<>(projectDirectories));
        existingProjects.setCellFactory((lv) -> new FileListCell());
        existingProjects.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Kept so callers read the same live selection after the dialog closes.
        selectedProjects = existingProjects.getSelectionModel().getSelectedItems();
        content.getChildren().add(existingProjects);
        Button selectAll = new Button(Translation.ProjectExplorer_select_all.translation());
        selectAll.setOnAction((ae) -> existingProjects.getSelectionModel().selectAll());
        Button deselectAll = new Button(Translation.ProjectExplorer_deselect_all.translation());
        deselectAll.setOnAction((ae) -> existingProjects.getSelectionModel().clearSelection());
        content.getChildren().add(new HBox(10, selectAll, deselectAll));
    }

    public ObservableList<File> getSelectedProjects() {
        return selectedProjects;
    }

    private void reloadProjects() {
        if (rootDirectory.get() != null) {
            projectDirectories.clear();
            Stream<File> projectDirStream = Arrays.stream(this.rootDirectory.get().listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Keeps direct subdirectories whose names do not start with a dot.
                    return file.isDirectory() && !file.getName().startsWith(".");
                }
            }));
            // Orders by lower-cased name with any folder named Archive, in any case, last; e.g.
            // beta, Archive, alpha becomes alpha, beta, Archive.
            projectDirStream.sorted((f1, f2) -> {
                if ("Archive".equalsIgnoreCase(f1.getName())) {
                    return 1;
                }
                if ("Archive".equalsIgnoreCase(f2.getName())) {
                    return -1;
                }
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }).forEach(projectDirectories::add);
        }
    }

    @Override
    protected Object convertResult(DialogAction action) {
        // Boolean true for importData, false for cancel or any other action.
        return isProjectsButton(action);
    }

    /**
     * Shows each folder by its name alone, with a folder icon.
     */
    private static class FileListCell extends ListCell<File> {
        @Override
        protected void updateItem(File item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so empty ones must clear the text and icon left from an earlier
            // item.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                setText(item.getName());
                setGraphic(Icon.FOLDER.createNode());
            }
        }
    }

}
