/*
 * Checks L4jProvider with and without a licence server named in the licenseServer system property.
 * Each provider gets a callback that collects every status it reports, so a test can check both
 * what loadModelConfig returns and what it reported. homeDirectory points at a temporary folder
 * before any test, and the server property is cleared after each test.
 */
package com.solrirel.licensing7;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing9.Translation;

class L4jProviderTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void keepPreferencesOutOfTheUsersHome() {
		// Set before any provider is built, so anything written to the home directory goes into
		// the temporary folder.
		System.setProperty("homeDirectory", home.toString());
	}

	@AfterEach
	void forgetServer() {
		// System properties are shared by the whole JVM; without this, the server set in one test
		// would still be set in the next.
		System.clearProperty("licenseServer");
	}

	@Test
	void aLicenceServerGivenAtStartIsAskedAndRefusesWithARetry() {
		System.setProperty("licenseServer", "licenses.example:8080");
		List<LicenseStatus> reported = new ArrayList<>();
		L4jProvider provider = new L4jProvider(reported::add);

		// Argument false: per the second test, true marks an update check, whose invalid result is
		// not reported.
		LicenseStatus status = provider.loadModelConfig(false);

		assertFalse(status.isValid());
		assertSame(Translation.LicenseDialog_license_server_is_not_available, status.getErrorMessage());
		// the server may come back: the error page keeps retrying
		assertTrue(status.hasErrorDetails());
		assertTrue(status.shouldRetry());
		// The reported status must be the very object returned, not a copy.
		assertSame(status, reported.get(0));
		// LicenseFeature.values() covers every feature, so no feature may be enabled without a
		// valid licence.
		for (LicenseFeature feature : LicenseFeature.values()) {
			assertFalse(provider.isModelEnabled(feature));
		}
	}

	@Test
	void withoutAServerTheLicenceIsNotValidAndNotRetried() {
		List<LicenseStatus> reported = new ArrayList<>();
		L4jProvider provider = new L4jProvider(reported::add);

		// An update check with no server configured.
		LicenseStatus status = provider.loadModelConfig(true);

		assertFalse(status.isValid());
		assertFalse(status.shouldRetry());
		assertSame(Translation.LicenseDialog_license_not_valid_yet, status.getErrorMessage());
		// an invalid result of an update check is not reported
		assertTrue(reported.isEmpty());
	}
}
