package com.solrirel.gui.license.signing;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.gui.icons.AppIcon;

public interface InfoProvider {
	LocalizedMessage getStatusMessage();

	default LocalizedMessage getDisplayMessage() {
		return getStatusMessage();
	}

	default boolean isError() {
		return false;
	}

	default boolean isWarning() {
		return false;
	}

	default boolean isInformational() {
		return false;
	}

	default boolean isPending() {
		return false;
	}

	default boolean isCompleted() {
		return false;
	}

	/**
	 * Error takes precedence over warning, and warning over completed; pending and informational
	 * both fall back to INFO.
	 */
	default AppIcon getIcon() {
		return isError() ? AppIcon.ERROR : isWarning() ? AppIcon.WARNING
				: isCompleted() ? AppIcon.COMPLETED : AppIcon.INFO;
	}
}
