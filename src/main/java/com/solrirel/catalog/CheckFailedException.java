package com.solrirel.catalog;

import lombok.Getter;

public class CheckFailedException extends Exception {
	
	private static final long serialVersionUID = 1L;
	@Getter
	private String detail;

	public CheckFailedException(String detail) {
		super();
		this.detail = detail;
	}

}
