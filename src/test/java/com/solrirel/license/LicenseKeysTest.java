/*
 * Checks how LicenseKeys.detectType classifies key texts by their shape alone: a three-letter
 * prefix followed by four dash-separated groups of five characters, or five such groups with no
 * prefix, where the first letter of the first group sets the kind. Any other shape, case or
 * surrounding space gives null.
 */
package com.solrirel.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.solrirel.license.LicenseKeys.LicenseKeyType;

class LicenseKeysTest {

	@Test
	void theKindOfAKeyFollowsItsForm() {
		assertEquals(LicenseKeyType.SOLRIREL4_SEAT, LicenseKeys.detectType("PRO-AB12C-3DE45-F6G7H-89JKL"));
		assertEquals(LicenseKeyType.SOLRIREL4_SEAT, LicenseKeys.detectType("STU-AB12C-3DE45-F6G7H-89JKL"));
		assertEquals(LicenseKeyType.SOLRIREL4_FLOATING, LicenseKeys.detectType("FLT-AB12C-3DE45-F6G7H-89JKL"));
		assertEquals(LicenseKeyType.SOLRIREL4_OTHER, LicenseKeys.detectType("EDU-AB12C-3DE45-F6G7H-89JKL"));
		assertEquals(LicenseKeyType.SOLRIREL3_TRIAL, LicenseKeys.detectType("TB12C-3DE45-F6G7H-89JKL-MN0PQ"));
		// Without a prefix, a first group starting with T or F picks trial or floating, and one
		// starting with A is read as a seat key.
		assertEquals(LicenseKeyType.SOLRIREL3_FLOATING, LicenseKeys.detectType("FB12C-3DE45-F6G7H-89JKL-MN0PQ"));
		assertEquals(LicenseKeyType.SOLRIREL3_SEAT, LicenseKeys.detectType("AB12C-3DE45-F6G7H-89JKL-MN0PQ"));
	}

	@Test
	void aTextOfNoKnownFormIsNoKey() {
		assertNull(LicenseKeys.detectType(null));
		assertNull(LicenseKeys.detectType(""));
		// one group short, lower case, surrounding text
		assertNull(LicenseKeys.detectType("PRO-AB12C-3DE45-F6G7H"));
		assertNull(LicenseKeys.detectType("pro-ab12c-3de45-f6g7h-89jkl"));
		assertNull(LicenseKeys.detectType(" PRO-AB12C-3DE45-F6G7H-89JKL"));
		assertNull(LicenseKeys.detectType("AB12C-3DE45-F6G7H-89JKL-MN0PQ-RS1TU"));
	}
}
