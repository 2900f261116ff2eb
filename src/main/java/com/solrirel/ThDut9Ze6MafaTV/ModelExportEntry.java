/*
 * Saves the current editor model to a file picked in a save dialog limited to the editor type's
 * extension. A failed save shows the problem notice, and the returned null keeps the command stack
 * untouched. The action is always enabled.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.stage.FileChooser;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.SolriRelApplication;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.api.model.SemModelType;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Writes a copy of the model in the editor to a file the user chooses (outside the workspace);
 * the model itself does not change.
 */
public class ModelExportEntry extends ContextAction {

	public ModelExportEntry(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		ModelDocument model = context.getModel();
		String extension = model.getEditorType().getFileExtension();
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Translation.FileChooser_choose_file.translation());
		// Description and pattern are the same text; for example, extension x gives "*.x" for
		// both.
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("*." + extension, "*." + extension));
		// Only a model with an owner suggests the owner's name; otherwise the name field starts
		// empty.
		if (model.getOwner() != null) {
			chooser.setInitialFileName(model.getOwner().getName());
		}
		File file = chooser.showSaveDialog(SolriRelApplication.getScene().getWindow());
		// Cancelling the dialog gives null, which skips both the save and the notice.
		if (file != null && !ModelFileService.getInstance().save(model, file.toPath(), false)) {
			Dialogs.notifyActionProblem();
		}
		return null;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// A constant true property, so the action is never disabled.
		return new SimpleBooleanProperty(true);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.common_export;
	}

	@Override
	public Icon getIcon() {
		return Icon.FILE;
	}
}
