package com.solrirel.api.report;

import lombok.Generated;
import lombok.Getter;

public class LicenseException extends Exception {

	@Generated
	public LicenseException(String detail) {
		this.detail = detail;
	}

	private static final long serialVersionUID = 1L;
	
	@Getter
	private String detail;
}
