package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import static com.solrirel.licensing9.Translation.main_menu_file_restore_project_from_archive;

import java.util.ArrayList;

import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.InfoProvider;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StatusListener;
import com.solrirel.crypto.StoreKey;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.resources.core.Project;
import com.solrirel.integrity.verify.Workspace;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;

public class RestoreProjectAction extends MenuAction {

	private InfoProvider selection = ExplorerSelection.getInstance();

	private StatusListener eventBus = SimpleEventBus.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		return Bindings.isEmpty(selection.getFolders()).or(selection.onlyFoldersSelectedProperty().not());
	}

	@Override
	public void execute() {

		new ArrayList<>(selection.getFolders()).forEach(item -> {

			String newName = uniqueFileName(item);
			try {
				Workspace createdFile = item.getParent().createChild(newName, item.getData());
				if (createdFile != null) {
					item.delete();
					eventBus.report(StoreKey.RESOURCE_ADDED, createdFile);
					eventBus.report(StoreKey.FILE_DELETED, item);
				} else {
					Dialogs.notifyActionProblem();
				}

			} catch (Exception e) {
				ErrorReporter.logError(e);
			}

		});
	}

	// Keeps the name when no project has it (the archive restored has it); else appends "_1",
	// "_2", ... to the name until the parent has no entry of that name.
	private String uniqueFileName(ProjectFolder file) {
		Project parent = file.getParent();

		String name = file.getName();
		if (parent.findProject(name) == null) {
			return name;
		}

		int newCount = 1;
		String candidate;
		do {
			candidate = String.format("%s_%s", name, newCount++);
		} while (parent.containsName(candidate));

		return candidate;
	}

	@Override
	public Icon getIcon() {
		return Icon.FILE;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return main_menu_file_restore_project_from_archive;
	}

}
