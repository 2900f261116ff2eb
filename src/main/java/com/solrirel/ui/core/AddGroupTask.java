/*
 * Holds the background task that counts a data group's cases. Request reads every column of the
 * data file, evaluates the group's rules on them and stores the count as the group's hits. The
 * task passes itself as the read's progress listener, so only step progress reaches the task's
 * progress.
 */
package com.solrirel.ui.core;

import java.util.List;

import javafx.concurrent.Task;

import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.RuleEvaluator;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.client.CsvTableSource;
import com.solrirel.client.ProgressListener;
import com.solrirel.client.ZentitleProvider;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.licensing9.Translation;

/**
 * Adding a data group to a data file.
 */
public final class AddGroupTask {

	private AddGroupTask() {
	}

	/**
	 * Reads the data file and counts the cases that belong to the group; gives the group with its
	 * number of cases.
	 *
	 * @throws com.solrirel.client.TableReadException when the data file cannot be read
	 */
	public static class Request extends Task<GroupDefinition> implements ProgressListener {

		private final AppSettingsProvider dataFile;
		private final GroupDefinition group;

		public Request(AppSettingsProvider dataFile, GroupDefinition group) {
			this.dataFile = dataFile;
			this.group = group;
		}

		@Override
		protected GroupDefinition call() throws Exception {
			updateTitle(Translation.MainToolbar_add_data_group.translation());
			updateMessage(Translation.Progress_reading_data.translation());
			List<ZentitleProvider> items = CsvTableSource.create(dataFile).read(this);
			// The stream of matching cases is counted and narrowed to int. The same group object
			// that was passed in is updated and returned.
			group.setHits((int) RuleEvaluator.evaluate(items, group).count());
			return group;
		}

		/**
		 * Fine-grained progress is ignored; only onStep moves the task's progress.
		 */
		@Override
		public void onProgress(long progress, long total) {
		}

		@Override
		public void onStep(long progress, long total) {
			updateProgress(progress, total);
		}

		@Override
		public void onFinished() {
		}
	}
}
