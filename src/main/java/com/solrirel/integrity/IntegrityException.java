/*
 * Checked exception that carries a reason string, which a Lombok-generated getter exposes.
 */
package com.solrirel.integrity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class IntegrityException extends Exception {
	private static final long serialVersionUID = 1L;		
	@Getter
	private String reason;
}
