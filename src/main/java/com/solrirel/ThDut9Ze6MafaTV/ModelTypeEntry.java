package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.api.model.SemModelType;
import com.solrirel.crypto.ReportServices;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.ui.dialog.NewModelFileDialog;

/**
 * A new model file of one model type: asks for the project and the name, then opens the new model
 * in the model editor. Without a project given, the project the selection lies in is offered.
 */
public class ModelTypeEntry extends MenuAction {

	private final Workspace project;

	private final SemModelType type;

	public ModelTypeEntry(Workspace project, SemModelType type) {
		this.project = project;
		this.type = type;
	}

	@Override
	public BooleanExpression disabledProperty() {
		return ReportServices.getInstance().validProperty().not();
	}

	@Override
	public void execute() {
		Workspace target = project != null ? project : ExplorerSelection.getInstance().getChoice();
		new NewModelFileDialog(target, SemModelType.activeValues(), type).show()
				.ifPresent(context -> ModelEditorPane.getInstance().createModel(context));
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return type.getTranslationKeyMainMenu();
	}

	@Override
	public Icon getIcon() {
		return type.getIcon();
	}
}
