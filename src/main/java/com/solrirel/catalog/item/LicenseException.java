/*
 * Checked exception holding a reason string, exposed by a Lombok-generated getReason().
 */
package com.solrirel.catalog.item;

import lombok.Getter;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;
	@Getter
	private String reason;

	public LicenseException(String reason) {
		this.reason = reason;
	}

}
