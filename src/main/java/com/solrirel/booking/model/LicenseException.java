/*
 * Checked exception carrying a detail message string that is exposed through a Lombok getter.
 */
package com.solrirel.booking.model;

import lombok.Getter;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;
	@Getter private String detailMessage;
	
	public LicenseException(String detailMessage) {
		this.detailMessage = detailMessage;
	}
}
