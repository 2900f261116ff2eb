/*
 * Checked exception that carries only a message for the user, so every caller must catch or
 * declare it.
 */
package com.solrirel.license;

/**
 * A licence provider refused an operation, e.g. storing an offline activation; the message says
 * why and is shown to the user.
 */
public class ProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProviderException(String message) {
		super(message);
	}
}
