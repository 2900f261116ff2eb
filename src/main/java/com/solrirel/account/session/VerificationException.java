package com.solrirel.account.session;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Checked exception carrying a detail text.
 */
@AllArgsConstructor
public class VerificationException extends Exception
{

	private static final long serialVersionUID = 1L;
	@Getter
	private String detail;
}
