/*
 * Stand-in for the updater of the outside installer runtime (install4j), which no registry
 * serves here. Only the members the program calls. No updater is installed with this build, so a
 * launch ends at once with a failure code.
 */
package com.install4j.api.launcher;

/** Launches a companion application of the installer, such as the update downloader. */
public final class ApplicationLauncher {
	/** The exit code a launch reports when the application is not there. */
	public static final int NOT_INSTALLED = 1;

	private ApplicationLauncher() {
	}

	/** Hears how a launched application ends. */
	public interface Callback {
		void exited(int exitValue);

		void prepareShutdown();

		ProgressListener createProgressListener();
	}

	/** Hears the progress of a launched application. */
	public interface ProgressListener {
		void actionStarted(String description);

		void percentCompleted(int percentage);

		void indeterminateProgress(boolean indeterminate);
	}

	/** A listener that ignores every notice; subclasses override what they need. */
	public static class ProgressListenerAdapter implements ProgressListener {
		@Override
		public void actionStarted(String description) {
		}

		@Override
		public void percentCompleted(int percentage) {
		}

		@Override
		public void indeterminateProgress(boolean indeterminate) {
		}
	}

	/**
	 * No updater is there: the callback hears the launch end with {@link #NOT_INSTALLED}, and the
	 * call says so with an exception, as a missing launcher would.
	 */
	public static void launchApplication(String applicationId, String[] arguments, boolean wait, Callback callback)
			throws java.io.IOException {
		if (callback != null) {
			callback.exited(NOT_INSTALLED);
		}
		throw new java.io.IOException("No updater application '" + applicationId + "' is installed");
	}
}
