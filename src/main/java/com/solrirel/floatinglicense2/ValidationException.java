/*
 * Checked exception carrying a reason string, set by constructor and read through its getter.
 */
package com.solrirel.floatinglicense2;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;
	@Getter
	private String reason;
}
