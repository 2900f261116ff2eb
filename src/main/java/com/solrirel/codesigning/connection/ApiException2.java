/*
 * A checked exception that keeps its own message, which callers read through getErrorMessage.
 */
package com.solrirel.codesigning.connection;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ApiException2 extends Exception {

	private static final long serialVersionUID = 1L;

	private String message;

	public String getErrorMessage() {
		return message;
	}
}
