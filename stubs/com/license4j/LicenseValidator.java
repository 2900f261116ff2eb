/*
 * Stand-in for the outside licence library (license4j), which no registry serves here.
 * Only the members the program calls. Every validation refuses: there is no licence server to
 * ask, so the answer is that the server is not available, or that the request was incomplete.
 */
package com.license4j;

/** Validates licences against a floating-licence server. */
public final class LicenseValidator {
	private LicenseValidator() {
	}

	/**
	 * Asks the licence server for a floating licence. The stand-in has no server and no network
	 * protocol of the library, so it always refuses: LICENSE_INVALID without a server address,
	 * else FLOATING_LICENSE_SERVER_NOT_AVAILABLE. The handler keeps the refused result.
	 */
	public static License validateFloatingLicenseText(String publicKey, String productId, String edition,
			String version, String licenseServer, FloatingLicenseCheckTimerHandler handler) {
		ValidationStatus status = licenseServer == null || licenseServer.isBlank() ? ValidationStatus.LICENSE_INVALID
				: ValidationStatus.FLOATING_LICENSE_SERVER_NOT_AVAILABLE;
		License license = new License(status);
		if (handler != null) {
			handler.setLicense(license);
		}
		return license;
	}
}
