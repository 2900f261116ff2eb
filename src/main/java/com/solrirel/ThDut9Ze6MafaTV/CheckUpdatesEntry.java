/*
 * Runs the update download task behind a progress dialog. Success needs no handling, while a
 * failure is logged and answered with the "update not possible" message.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.integrity13.UpdateDownloadTask;
import com.solrirel.licensing2.Dialogs;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.logging.ErrorReporter;

/**
 * Program menu: starts the installer's update downloader, which looks for a newer version and
 * fetches it; when it can't run, the user is told that no update is possible.
 */
public class CheckUpdatesEntry extends MenuAction {

	@Override
	public void execute() {
		Dialogs.runTaskWithDialog(true, new UpdateDownloadTask(), done -> {
		}, (dialog, ex) -> {
			// Logged first so the cause stays on record while the user sees only the short
			// message.
			ErrorReporter.logError(ex);
			Dialogs.showError(Translation.Update_check_for_update, Translation.Update_not_possible_msg);
		}, null);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.Update_check_for_update;
	}
}
