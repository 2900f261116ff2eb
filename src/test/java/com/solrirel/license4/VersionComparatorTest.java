package com.solrirel.license4;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

	@Test
	void anUpdateIsOfferedOnlyForAHigherVersion() {
		assertTrue(VersionComparator.isVersionLower("4.0.1", "4.0.2"));
		assertFalse(VersionComparator.isVersionLower("4.0.2", "4.0.2"));
		assertFalse(VersionComparator.isVersionLower("4.1.0", "4.0.9"));
		// A version that can't be read counts as lower, so the check offers the update.
		assertTrue(VersionComparator.isVersionLower("unknown", "4.0.2"));
	}
}
