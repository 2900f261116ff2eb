package com.solrirel.licensing10;

import lombok.Getter;

/**
 * Error raised when a server call fails
 *
 */
@Getter
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorMessage;

	public ApiException(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
