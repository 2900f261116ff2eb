/*
 * Runs the licence verifier and both integrity checkers from the test classes folder and passes as
 * long as each returns and the verifier never calls its fallback.
 */
package com.solrirel.licensing7;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class IntegrityChecksTest {

	/**
	 * The tests run from a classes folder, where there is no signed jar and no bundled native
	 * library: the checks skip themselves. Were one to fail, it would end the program.
	 */
	@Test
	void runFromAClassesFolderTheChecksSkipThemselves() {
		AtomicBoolean fallback = new AtomicBoolean();
		// The fallback only sets a flag, so the assertion below fails only if verify calls it.
		LicenseVerifier.getInstance().verify(() -> fallback.set(true));
		assertFalse(fallback.get());

		// These two calls have no assertions: the test passes if both return.
		com.solrirel.api.client.IntegrityChecker.getInstance().runChecks();
		new IntegrityChecker().run();
	}
}
