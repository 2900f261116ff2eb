/*
 * Enumeration with two phase constants, FIRST and SECOND.
 */
package com.solrirel.license6;

public enum LicensePhase {
    FIRST,
    SECOND
	}
