/*
 * Describes a status by one required message and optional flags that are all false by default; the
 * display message and the icon are derived from them.
 */
package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;

public interface LicenseStatusSource {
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
	default Icon getIcon() {
		// Example: a source reporting both isError and isWarning gets ERROR; one reporting no flag
		// at all gets INFO.
		return isError() ? Icon.ERROR : isWarning() ? Icon.WARNING
				: isCompleted() ? Icon.COMPLETED : Icon.INFO;
	}
}
