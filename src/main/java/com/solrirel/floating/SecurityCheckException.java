package com.solrirel.floating;

import lombok.Getter;

public class SecurityCheckException extends Exception {

	private static final long serialVersionUID = 1L;

	@Getter
	private String reason;


	public SecurityCheckException(String reason) {
		this.reason = reason;
	}

}
