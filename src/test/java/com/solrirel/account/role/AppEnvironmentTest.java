/*
 * Checks the licence service of the AppEnvironment singleton: licensing is on, yet saving a key is
 * refused with a known, non-transient error code. Validation fails, no key is stored, counting a
 * feature throws, and the status code maps to an ActivationStatus that is not ok.
 */
package com.solrirel.account.role;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppEnvironmentTest {

	@Test
	void theLicenceServiceRefusesEveryKeyAndHoldsNoLicence() {
		AppEnvironment environment = AppEnvironment.getInstance();

		assertTrue(environment.isLicensingEnabled());
		LicenseException refused = assertThrows(LicenseException.class,
				() -> environment.license().saveKey("PRO-AB12C-3DE45-F6G7H-89JKL", "", ""));
		assertTrue(LicenseException.knownErrorCodes.contains(refused.getErrorCode()));
		assertFalse(refused.isTransientError());
		assertFalse(environment.license().validate(0L, 0L));
		assertNull(environment.license().getStoredKey());
		assertThrows(LicenseException.class, () -> environment.license().countFeature("PLS"));
		assertFalse(ActivationStatus.fromResult(environment.license().getStatusCode()).isOk());
	}
}
