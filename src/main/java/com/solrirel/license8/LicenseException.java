package com.solrirel.license8;

import lombok.Getter;

@Getter
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorMessage;

	public LicenseException(String errorMessage) {
		super();
		this.errorMessage = errorMessage;
	}
}
