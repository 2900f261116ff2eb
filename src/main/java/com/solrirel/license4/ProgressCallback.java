/*
 * Lets long-running work report stages, progress and messages, and ask whether it should stop. A
 * holder returned by createHolder is passed back to onProgress, onComplete and onCancel.
 */
package com.solrirel.license4;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license6.UniqueIdHolder;

public interface ProgressCallback {
	// Creates a holder for the given stage
	UniqueIdHolder createHolder(LocalizedMessage messages, int stage);

	void onComplete(UniqueIdHolder holder);

	void onMessage(LocalizedMessage message);

	boolean isCancelled();

	void onCancel(UniqueIdHolder holder);

	void onProgress(UniqueIdHolder holder, String iconPath, int percent);

	/**
	 * Returns a callback that ignores every event, never reports cancellation and returns null
	 * holders, so callers must accept a null holder.
	 */
	static ProgressCallback noOp() {
		return new ProgressCallback() {

			@Override
			public UniqueIdHolder createHolder(LocalizedMessage messages, int stage) {
				return null;
			}

			@Override
			public void onComplete(UniqueIdHolder holder) {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public void onCancel(UniqueIdHolder holder) {
			}

			@Override
			public void onProgress(UniqueIdHolder holder, String iconPath, int percent) {
			}

			@Override
			public void onMessage(LocalizedMessage message) {
			}
		};
	}
}
