package com.solrirel.licensing;

/**
 * A failure of the view manager to open or close a view; it stands in the view manager's state
 * until the next view opens.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
