/*
 * Checks ZentitleProvider where the licence service has no licence for this installation: the
 * status is not valid, carries the not-found-on-server message and is reported, and key or offline
 * activation calls throw.
 */
package com.solrirel.licensing7;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.account.role.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.ProviderException;
import com.solrirel.licensing9.Translation;

class ZentitleProviderTest {

	@Test
	void withNoLicenceAtTheServiceTheStatusSaysWhy() {
		List<LicenseStatus> reported = new ArrayList<>();
		// The callback collects every status the provider reports.
		ZentitleProvider provider = new ZentitleProvider(reported::add);

		// The returned status must also be the first one reported.
		LicenseStatus status = provider.loadModelConfig(false);

		assertFalse(status.isValid());
		// assertSame: the message is the Translation constant itself.
		assertSame(Translation.LicenseDialog_license_not_found_on_server, status.getErrorMessage());
		assertSame(status, reported.get(0));
		assertFalse(provider.isValid());
		assertFalse(provider.isModelEnabled(LicenseFeature.PLS));
	}

	@Test
	void aKeyOrAnOfflineActivationIsRefused() {
		List<LicenseStatus> reported = new ArrayList<>();
		ZentitleProvider provider = new ZentitleProvider(reported::add);

		// Two different exception types: showMessage throws LicenseException, setOption throws
		// ProviderException.
		assertThrows(LicenseException.class, () -> provider.showMessage("PRO-AB12C-3DE45-F6G7H-89JKL"));
		assertThrows(ProviderException.class, () -> provider.setOption("PRO-AB12C-3DE45-F6G7H-89JKL", "activation"));
		// nothing was reported as licensed
		reported.forEach(status -> assertFalse(status.isValid()));
	}
}
