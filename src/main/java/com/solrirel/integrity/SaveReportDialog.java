/*
 * Dialog that picks a workspace and a base file name for saving the given report result, and flags
 * when the target file already exists. Listeners on the selected project and the base name call
 * refreshFileName, which updates a validation message and an exists flag. Those two values set
 * whether the create button is disabled, and its text and style. Pressing create queues the save
 * on the JavaFX thread and then signals that the action was applied.
 */
package com.solrirel.integrity;

import java.util.List;
import java.util.Optional;

import com.solrirel.license4.ReportSession;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.ReportServices;
import com.solrirel.util.base.files.FileNames;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.client2.SettingsFile;
import com.solrirel.ui.dialog.BaseDialog;
import com.solrirel.ui.dialog.BaseDialog.DialogAction;
import com.solrirel.ui.dialog.EditorContext;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.licensing2.Dialogs;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

/**
 * asks the user for the name of a report that should be created
 * with the current results.
 */
public class SaveReportDialog extends BaseDialog
{

	private ObjectProperty<Workspace> selectedProject = new SimpleObjectProperty<>();
	private StringProperty            baseFileName    = new SimpleStringProperty();
	/**
	 * Holds the translated validation message for the current name, or null when the name passes
	 * validation; it is not the file name itself.
	 */
	private StringProperty            fileName        = new SimpleStringProperty();
	private BooleanProperty           fileExists      = new SimpleBooleanProperty();

	public SaveReportDialog(ResultViewModel report)
	{
		super(Translation.ReportFileNameDialog_save_report, DialogAction.cancel, DialogAction.create);
		// The project is set before its listener is attached, so this set does not trigger a
		// refresh.
		selectedProject.set(ReportServices.getInstance().getProjectManager().findProject(report.getProjectName()));
		selectedProject.addListener((c, o, n) -> refreshFileName());
		baseFileName.addListener((c, o, n) -> refreshFileName());
		baseFileName.set(report.getFileLabel());
		// Setting baseFileName fires no change event when the label equals the current null value,
		// so this direct call makes sure both flags are computed at least once.
		refreshFileName();
	}

	@Override
	protected void configureButton(DialogAction action, Button button)
	{
		if (action == DialogAction.create)
		{
			// the save itself is deferred to the fx thread via `Platform.runLater()`.
			button.addEventFilter(
					ActionEvent.ACTION,
					event -> Platform.runLater(
							() -> {
								ReportSession.getInstance().saveReport(selectedProject.get(), baseFileName.get());
								Dialogs.notifyActionApplied();
							}
				)
			);
			// The listener only reacts to later changes, so the direct call applies the current
			// exists state once.
			fileExists.addListener((c, o, n) -> updateSaveButton(button, n));
			updateSaveButton(button, fileExists.get());
		}
	}

	private void updateSaveButton(Button button, boolean overwrite)
	{
		// An existing file turns the button into an override button with the danger style.
		// Otherwise it shows the normal create text with the accent style.
		button.setText(overwrite ? Translation.common_override.translation() : DialogAction.create.getButtonType().getText());
		if (overwrite)
		{
			button.getStyleClass().add("danger");
			button.getStyleClass().remove("accent");
		}
		else
		{
			button.getStyleClass().add("accent");
			button.getStyleClass().remove("danger");
		}
	}

	@Override
	protected ObservableValue<Boolean> disableCondition(DialogAction action)
	{
		if (action == DialogAction.create)
		{
			// Create is disabled when no project is selected, or when a validation message is
			// present and the file does not exist. An existing file leaves it enabled, shown as
			// override.
			return selectedProject.isNull().or(fileName.isNotNull().and(fileExists.not()));
		}
		return null;
	}

	protected EditorContext createExtraPane(DialogAction action)
	{
		return null;
	}

	@Override
	protected void buildContent(VBox content)
	{
		List<Workspace> projects    = ReportServices.getInstance().getProjectManager().getWorkspaces();
		ComboBox<Workspace> comboBox  = ControlFactory.createComboBox(
				projects.toArray(new Workspace[projects.size()]),
				selectedProject,
				KeyStoreBase::getName
			);
		comboBox.setMaxWidth(Double.MAX_VALUE);
		content.getChildren().add(ControlFactory.createLabeledControl(Translation.NewModelFileNameDialog_project, comboBox));
		content.getChildren().add(
			ControlFactory.createFormField(
					Translation.NewDatafileDialog_file_name, fileName,
					ControlFactory.createTextField(baseFileName)
				)
			);
	}

	private void refreshFileName()
	{
		if (selectedProject.get() == null)
		{
			// Without a project nothing is validated, and the previous message and exists flag
			// keep their values.
			return;
		}
		Optional<LocalizedMessage> fileName = FileNames.validateFileName(
				selectedProject.get(), baseFileName.get(), SettingsFile.REPORT_FILE.getExtension()
			);
		this.fileName .set(fileName.map(LocalizedMessage::translation)                        .orElse (null));
		// The existence check appends the report extension itself, so base name sales with
		// extension ext looks for sales.ext in the project.
		this.fileExists.set(selectedProject.get().exists(baseFileName.get() +
								 "." + SettingsFile.REPORT_FILE.getExtension()));
	}

	@Override
	protected Object convertResult(DialogAction action)
	{
		// The result comes from createExtraPane, which returns null for every action here.
		return createExtraPane(action);
	}

}
