/*
 * Stand-in for the outside licence library (license4j), which no registry serves here.
 * Only the members the program calls. A licence made by this stand-in is never valid.
 */
package com.license4j;

/** The result of a validation: a status and, only when valid, the licence text. */
public final class License {
	private final ValidationStatus validationStatus;

	License(ValidationStatus validationStatus) {
		if (validationStatus == ValidationStatus.LICENSE_VALID) {
			throw new IllegalArgumentException("the stand-in never validates a licence");
		}
		this.validationStatus = validationStatus;
	}

	public ValidationStatus getValidationStatus() {
		return validationStatus;
	}

	/** No text: a refused licence carries none. */
	public LicenseText getLicenseText() {
		return null;
	}

	/** Nothing is held, so there is nothing to release. */
	public void releaseFloatingLicense() {
	}
}
