package com.solrirel.jarverify;

import lombok.Generated;
import lombok.Getter;

public class VerifyException extends Exception {

	private static final long serialVersionUID = 1L;
	@Getter
	private String text;

	@Generated
	public VerifyException(String text) {
		this.text = text;
	}

}
