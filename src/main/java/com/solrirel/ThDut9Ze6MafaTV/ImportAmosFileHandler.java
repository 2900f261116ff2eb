/*
 * Imports an AMOS diagram into the chosen project. After the CB-SEM licence check the user picks
 * the file, and the import dialog parses it and returns a result. importModel turns that result
 * into a saved model file, owned by the new workspace item. The model is then announced and opened
 * in the model editor, and the diagram's data file, if any, goes through the data import dialog.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.SolriRelApplication;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.api.model.SemModelType;
import com.solrirel.client.ImportDataFileDialog;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.AmosImportDialog;
import com.solrirel.ui.dialog.AmosImportResult;
import com.solrirel.ui.dialog.LockedFeatureDialog;

/**
 * Files menu: imports an AMOS diagram (.amw) into the project the selection lies in. The diagram
 * becomes a new CB-SEM model file, which is opened in the model editor; the data file the diagram
 * names can be imported with it. CB-SEM models must be licensed.
 */
public class ImportAmosFileHandler extends MenuAction {

	private final ExplorerSelection selection = ExplorerSelection.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return selection.choiceProperty().isNull();
	}

	@Override
	public void execute() {
		// Only checked, not consumed. The check comes before the file dialog, so a user without
		// the licence is never asked for a file.
		if (!RandomServiceProvider.pickRandom().isAllowed(SemModelType.CBSEM.getRequiredLicenseFeature())) {
			new LockedFeatureDialog().show();
			return;
		}
		Workspace project = selection.getChoice();
		File file = InfoProvider.openAmosFile();
		if (file == null) {
			return;
		}
		// A cancelled dialog gives an empty Optional, and nothing happens.
		new AmosImportDialog(project, file).show()
				.ifPresent(result -> importModel((AmosImportResult) result));
	}

	private void importModel(AmosImportResult result) {
		// The AMOS file could not be read: the dialog has reported it already.
		if (result.getParserResult() == null) {
			Dialogs.notifyActionProblem();
			return;
		}
		// The editor must agree to release its current model before anything is written; refusing
		// leaves the project unchanged.
		if (!ModelEditorPane.getInstance().confirmRelease()) {
			return;
		}
		Workspace project = result.getProject();
		ModelDocument model = result.getParserResult().buildDiagram();
		File target = new File(project.getFile(), result.getFileName());
		// The file name from the dialog is resolved inside the project folder. A failed save stops
		// before any event or editor change.
		if (!ModelFileService.getInstance().save(model, target.toPath(), true)) {
			Dialogs.notifyActionProblem();
			return;
		}
		// Looked up by the same name only after the save, so the owner set next is the workspace
		// item for the written file.
		Attachment modelFile = project.getItem(result.getFileName());
		model.setOwner(modelFile);
		SimpleEventBus.getInstance().report(StoreKey.RESOURCE_ADDED, modelFile);
		ModelEditorPane.getInstance().setModel(model);
		ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
		// The data file is imported last, once the model is already open in the editor.
		if (result.getDataFile() != null) {
			ImportDataFileDialog.createForUpdate(project, result.getDataFile(), null, true)
					.show(SolriRelApplication.getScene().getWindow());
		}
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.ImportAmosFileHandler_import_amos_file;
	}

	@Override
	public Icon getIcon() {
		return SemModelType.CBSEM.getIcon();
	}
}
