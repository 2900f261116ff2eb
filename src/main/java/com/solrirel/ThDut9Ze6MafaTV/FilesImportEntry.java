/*
 * Lets the user pick a data file and opens the import dialog for the chosen project over the main
 * window. The action is enabled while any explorer choice exists.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.SolriRelApplication;
import com.solrirel.client.ImportDataFileDialog;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.licensing.InfoProvider;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Files menu: imports a data file (csv, txt, Excel, SPSS) into the project the selection lies in.
 */
public class FilesImportEntry extends MenuAction {

	private final ExplorerSelection selection = ExplorerSelection.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return selection.choiceProperty().isNull();
	}

	@Override
	public void execute() {
		// Taken before the file dialog opens, so the project is the one selected when the action
		// started.
		Workspace project = selection.getChoice();
		File file = InfoProvider.openDataFile();
		// Cancelling the file dialog gives null and ends the action without a dialog.
		if (file != null) {
			ImportDataFileDialog.createForUpdate(project, file, null, true).show(SolriRelApplication.getScene().getWindow());
		}
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_import_data_file;
	}

	@Override
	public Icon getIcon() {
		return Icon.DATA;
	}
}
