package com.solrirel.licensing.client;

import lombok.Getter;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;
	
	@Getter
	private String detail;
	
	public LicenseException(String detail) {
		this.detail = detail;
	}
}
