/*
 * Offers a model type as a menu entry and creates a new model file of that type. Before any dialog
 * opens, the type's license feature is checked. A confirmed dialog result then flows into
 * createModel. That method writes an empty document of the chosen editor type into the project
 * folder, looks up the new workspace item, reports it and hands the model to the editor. The entry
 * is disabled whenever the ReportServices valid property is false.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.io.File;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.api.model.SemModelType;
import com.solrirel.O3sOAYLwfUS10mr.graph.RandomServiceProvider;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.ReportServices;
import com.solrirel.crypto.SimpleEventBus;
import com.solrirel.crypto.StoreKey;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.ui.dialog.EditorContext;
import com.solrirel.ui.dialog.LockedFeatureDialog;
import com.solrirel.ui.dialog.NewModelFileDialog;

/**
 * A new model file of one model type: asks for the project and the name, saves an empty model of
 * the type there and opens it in the model editor. Without a project given, the project the selection lies in is offered.
 */
public class ModelTypeEntry extends MenuAction {

	/**
	 * May be null. In that case execute asks the explorer selection for the project.
	 */
	private final Workspace project;

	private final SemModelType type;

	public ModelTypeEntry(Workspace project, SemModelType type) {
		this.project = project;
		this.type = type;
	}

	@Override
	public BooleanExpression disabledProperty() {
		// The binding follows validProperty live, so the entry enables and disables itself as that
		// value changes.
		return ReportServices.getInstance().validProperty().not();
	}

	@Override
	public void execute() {
		// The license check comes first. A locked feature shows only LockedFeatureDialog and opens
		// no file dialog.
		if (!RandomServiceProvider.pickRandom().isAllowed(type.getRequiredLicenseFeature())) {
			new LockedFeatureDialog().show();
			return;
		}
		Workspace target = project != null ? project : ExplorerSelection.getInstance().getChoice();
		// All active model types are offered, with this entry's type preselected. createModel runs
		// only when the dialog returns a value, so cancelling does nothing.
		new NewModelFileDialog(target, SemModelType.activeValues(), type).show()
				.ifPresent(this::createModel);
	}

	private void createModel(EditorContext context) {
		// If the editor does not give up its current model, nothing is created or written.
		if (!ModelEditorPane.getInstance().confirmRelease()) {
			return;
		}
		Workspace target = context.getProject();
		// The dialog's chosen editor type decides the model, and it may differ from this entry's
		// type.
		ModelDocument model = ConnectionFactory.createContext(context.getEditorType());
		File file = new File(target.getFile(), context.getFileName());
		// On a failed save the method stops after the notice, so no owner is set, no event is sent
		// and the editor keeps its model.
		if (!ModelFileService.getInstance().save(model, file.toPath(), true)) {
			Dialogs.notifyActionProblem();
			return;
		}
		// The item is looked up by the same file name only after the save succeeded, so the file
		// already exists in the project folder.
		Attachment modelFile = target.getItem(context.getFileName());
		model.setOwner(modelFile);
		// The resource event goes out before the editor shows the model and the editor view is
		// opened.
		SimpleEventBus.getInstance().report(StoreKey.RESOURCE_ADDED, modelFile);
		ModelEditorPane.getInstance().setModel(model);
		ReportSession.getInstance().open(ToolbarItem.MODEL_EDITOR);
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
