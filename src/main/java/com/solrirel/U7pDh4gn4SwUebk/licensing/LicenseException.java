package com.solrirel.U7pDh4gn4SwUebk.licensing;

import lombok.Getter;

public class LicenseException extends Exception {
	
	private static final long serialVersionUID = 1L;

	@Getter
	private String reason;

	public LicenseException(String reason) {
		this.reason = reason;
	}

}
