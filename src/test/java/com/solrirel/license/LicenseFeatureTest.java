/*
 * Checks that LicenseFeature.fromName finds every enum constant by its exact name and returns null
 * for unknown, differently cased, empty or null names; the count is pinned at 54, so adding or
 * removing a feature breaks the first test.
 */
package com.solrirel.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LicenseFeatureTest {

	@Test
	void aFeatureIsFoundByItsExactName() {
		assertEquals(54, LicenseFeature.values().length);
		for (LicenseFeature feature : LicenseFeature.values()) {
			assertEquals(feature, LicenseFeature.fromName(feature.name()));
		}
	}

	@Test
	void anUnknownNameFindsNoFeature() {
		assertNull(LicenseFeature.fromName("NOPE"));
		assertNull(LicenseFeature.fromName("pls"));
		assertNull(LicenseFeature.fromName(""));
		assertNull(LicenseFeature.fromName(null));
	}
}
