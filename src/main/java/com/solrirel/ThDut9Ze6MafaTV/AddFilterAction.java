/*
 * Offers a menu entry, disabled until the shared settings report loaded, that asks the user for a
 * group name, logical operator and terms. It wraps them in a new GroupDefinition and runs an
 * add-group request against the current data file behind a progress dialog. The task's result goes
 * back to the settings for saving, and a failure closes the progress and shows an error.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import static com.solrirel.licensing9.Translation.DataFileEditor_source_file_error_msg;
import static com.solrirel.licensing9.Translation.MainToolbar_add_data_group;
import static com.solrirel.licensing9.Translation.PathModelEditor_an_unexpected_error_occured;
import static com.solrirel.ui.RingColor.RING_05;
import static com.solrirel.licensing2.Dialogs.runTaskWithDialog;
import static com.solrirel.licensing2.Dialogs.showError;

import java.util.UUID;

import javafx.beans.binding.BooleanExpression;

import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.core.AddGroupTask.Request;
import com.solrirel.licensing3.DataGroupDialog;
import com.solrirel.ui.main.LicensingSettings;
import com.solrirel.client.TableReadException;

/**
 * Menu action that adds a new data group.
 * 
 */
public class AddFilterAction extends MenuAction {

	private LicensingSettings service = LicensingSettings.getInstance();

	@Override
	public BooleanExpression disabledProperty() {
		// Inverts the loaded flag as a live binding, so the action re-enables by itself once data
		// is loaded.
		return service.loadedProperty().not();
	}

	@Override
	public void execute() {

		// show dialog and ask for a detailed name and a definition of the group
		DataGroupDialog dialog = new DataGroupDialog(
			service.getColumns(),
			null,
			null,
			null
		);
		// An empty Optional is treated like false, as a cancel, and nothing is created.
		if (dialog.show().orElse(false)) {
			GroupDefinition info = new GroupDefinition();
			// A fresh random UUID is used, so two groups with the same name still get distinct
			// ids.
			info.setId(UUID.randomUUID());
			info.setName(dialog.getGroupName());
			info.setLogic(dialog.getLogicalOperator());
			info.setTerms(dialog.getTermDefinitions());
			runTaskWithDialog(true,
					new Request(service.getDataFile(), info),
					result -> service.saveGroup(result),
					(progress, error) -> {
						progress.close();
						// Source-file read failures get a fixed localized message and skip the
						// error reporter.
						if (error instanceof TableReadException) {
							showError(PathModelEditor_an_unexpected_error_occured,
									DataFileEditor_source_file_error_msg);
						} else {
							ErrorReporter.report(error);
							showError(PathModelEditor_an_unexpected_error_occured,
									Translation.UNTRANSLATED(error != null ? error.getMessage() : ""));
						}
					}, null);
		}
	}

	@Override
	public Icon getIcon() {
		return Icon.DEFAULT;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return MainToolbar_add_data_group;
	}

	@Override
	public Icon getRingIcon() {
		// Derived from getIcon, so overriding getIcon also changes the ringed variant.
		return Icon.withRing(getIcon(), RING_05);
	}

}
