/*
 * Runs as a JavaFX Task that sets its title and message, starts the install4j updater application
 * and forwards its percentage reports as task progress. The task yields true once the launch call
 * returns.
 */
package com.solrirel.integrity13;

import com.install4j.api.launcher.ApplicationLauncher;

import javafx.concurrent.Task;

import com.solrirel.licensing9.Translation;

/**
 * This update related task launches the update downloader application
 * and reports its progress.
 */
public final class UpdateDownloadTask extends Task<Boolean> {

	private static final String UPDATER_APP_NAME = "updateDownloader";

	protected Boolean downloadUpdate() throws Exception {

		// updateTitle and updateMessage may be called from the worker thread; Task hands the
		// values over to the JavaFX thread.
		updateTitle(Translation.Update_download_update.translation());

		updateMessage(Translation.Update_download_update_msg.translation());

		// The third argument makes the launch blocking, so this call waits for the updater to
		// finish while progress callbacks arrive.
		ApplicationLauncher.launchApplication(UPDATER_APP_NAME, null, true, new ApplicationLauncher.Callback() {
			@Override
			public void exited(int i) {

			}

			@Override
			public void prepareShutdown() {
			}

			@Override
			public ApplicationLauncher.ProgressListener createProgressListener() {
				return new ApplicationLauncher.ProgressListenerAdapter() {
					@Override
					public void actionStarted(final String description) {
					}

					@Override
					public void percentCompleted(int percentage) {
						// Maps the percentage onto task progress, so 40 becomes 40 of 100, a
						// progress of 0.4.
						UpdateDownloadTask.this.updateProgress(percentage, 100.0);
					}

					@Override
					public void indeterminateProgress(boolean indeterminate) {
						// A negative work value marks a JavaFX Task's progress as indeterminate.
						UpdateDownloadTask.this.updateProgress(-1.0, 100.0);
					}
				};
			}
		});

		return true;
	}

	@Override
	protected Boolean call() throws Exception {
		return downloadUpdate();
	}

}
