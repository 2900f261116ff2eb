/*
 * Asks for the name of a project being imported from a file. It uses the save action, and its
 * header names the file. The suggested name is the file's name with the extension removed.
 */
package com.solrirel.ui.dialog;

import java.io.File;

import com.solrirel.util.base.files.FileNames;
import com.solrirel.resources.core.Project;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

public class ImportedProjectNameDialog extends AbstractNameDialog {
    private File importedFile;
    private Project projectFactory;

    public ImportedProjectNameDialog(Project projectFactory, File importedFile) {
        super(Translation.ImportedProjectNameDialog_import_project, BaseDialog.DialogAction.save, true, null, null);
        this.projectFactory = projectFactory;
        // importedFile must not be null, because both createHeader and getInitialName call getName
        // on it.
        this.importedFile = importedFile;
    }

    @Override
    protected LocalizedMessage createHeader() {
        return Translation.ImportedProjectNameDialog_importing_file_x.withParameters(importedFile.getName());
    }

    @Override
    protected String getInitialName() {
        // The name is taken from the file name alone, not the full path, and is then stripped of
        // its extension.
        return FileNames.parse(importedFile.getName()).withoutExtension().asString();
    }
}
