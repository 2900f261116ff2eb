/*
 * Defines a checked exception that carries a reason string, exposed through a Lombok-generated
 * getter.
 */
package com.solrirel.integrity.check;

import lombok.Getter;

public class PcaException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	private String reason;

	public PcaException(String reason) {
		this.reason = reason;
	}
}
