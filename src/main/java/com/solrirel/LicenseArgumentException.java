/*
 * Unchecked exception that FloatingLicenseChecker throws for operations it does not support.
 */
package com.solrirel;

public class LicenseArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

}
