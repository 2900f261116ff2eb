package com.solrirel.integrity13;

import lombok.Getter;

public class IntegrityException extends Exception {

    private static final long serialVersionUID = 1L;

    @Getter
	private String reason;
	
	public IntegrityException(final String reason) {
		this.reason = reason;
	}
}
