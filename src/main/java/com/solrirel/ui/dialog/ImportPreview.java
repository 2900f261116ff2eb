/*
 * Lays out the import target and keeps a validity binding over the typed name. problem()
 * classifies the name, valid is true only when it finds nothing, and the red message shows
 * problem()'s text while the name is invalid. getFileName adds the fixed extension to the trimmed
 * name; it serves both the duplicate check and callers.
 */
package com.solrirel.ui.dialog;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing9.Translation;

/**
 * The target of a data import: the project the data file goes into and the file's name. The
 * name is valid when it is not blank, has no path characters and no file of that name is in the
 * project yet; only the last case has a message.
 */
public class ImportPreview extends VBox {

	private final Workspace workspace;
	private final String extension;
	private final StringProperty name = new SimpleStringProperty();
	private final BooleanBinding valid;

	public ImportPreview(Workspace workspace, String initialName, String extension) {
		super(5);
		this.workspace = workspace;
		this.extension = extension;
		name.set(initialName);
		// Only name is a dependency, so a file added to the project later is noticed only at the
		// next edit of the name.
		valid = Bindings.createBooleanBinding(() -> problem() == null, name);

		TextField nameField = new TextField();
		nameField.textProperty().bindBidirectional(name);
		HBox.setHgrow(nameField, Priority.ALWAYS);
		Label suffix = new Label("." + extension);
		// Without a project the target label is empty and the duplicate check is skipped.
		Label target = new Label(workspace != null ? workspace.getName() : "");
		Label message = new Label();
		message.getStyleClass().add("danger");
		message.textProperty().bind(Bindings.createStringBinding(() -> problem(), name));
		// Visibility and managed state are bound together, so a hidden message takes no space in
		// the layout.
		message.visibleProperty().bind(valid.not());
		message.managedProperty().bind(valid.not());
		getChildren().addAll(new Label(Translation.ImportDataFileDialog_target_location.translation()), target,
				new Label(Translation.ImportDataFileDialog_name.translation()), new HBox(5, nameField, suffix), message);
	}

	private String problem() {
		String n = StringUtils.trimToNull(name.get());
		// Blank input, or a name with path or reserved characters such as "a/b", gives the empty
		// string: the name is invalid, but the message has no text.
		if (n == null || StringUtils.containsAny(n, "/\\:*?\"<>|")) {
			return "";
		}
		// The check uses the full file name, so with the extension csv the name " data " is tested
		// as "data.csv".
		if (workspace != null && workspace.exists(getFileName())) {
			return Translation.ImportDataFileDialog_duplicate_alias_message.translation();
		}
		return null;
	}

	public BooleanBinding validProperty() {
		return valid;
	}

	/** The project the data file is imported into. */
	public Workspace getWorkspace() {
		return workspace;
	}

	/** The file name of the imported data file, with its extension. */
	public String getFileName() {
		// Only surrounding whitespace is removed, and the extension is always appended after a
		// dot.
		return StringUtils.trim(name.get()) + "." + extension;
	}
}
