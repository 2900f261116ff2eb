/*
 * Checks NoneProvider, the provider used when there is no licence: its status is never valid, no
 * feature is enabled, and calls that would take a key or set a model type are refused.
 */
package com.solrirel.licensing7;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

class NoneProviderTest {

	@Test
	void withoutALicenceTheStatusIsNotValidAndNoFeatureIsEnabled() {
		List<LicenseStatus> reported = new ArrayList<>();
		// The callback collects every status the provider reports.
		NoneProvider provider = new NoneProvider(reported::add);

		// The returned status is also the first one reported.
		LicenseStatus status = provider.loadModelConfig(false);

		assertFalse(status.isValid());
		assertSame(status, reported.get(0));
		for (LicenseFeature feature : LicenseFeature.values()) {
			assertFalse(provider.isModelEnabled(feature));
		}
		// deactivating the no-licence provider needs no server and succeeds
		assertTrue(provider.getServerApi().isOk());
	}

	@Test
	void theNoLicenceProviderTakesNoKey() {
		NoneProvider provider = new NoneProvider(status -> {
		});
		// Both calls are refused with IllegalArgumentException rather than handled.
		assertThrows(IllegalArgumentException.class, () -> provider.showMessage("PRO-AB12C-3DE45-F6G7H-89JKL"));
		assertThrows(IllegalArgumentException.class, () -> provider.setModelType(LicenseFeature.PLS));
	}
}
