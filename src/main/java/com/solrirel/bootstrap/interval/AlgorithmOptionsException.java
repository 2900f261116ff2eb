/*
 * Checked exception whose text is kept in a separate detail field read through getDetail(),
 * because the superclass constructor receives no message.
 */
package com.solrirel.bootstrap.interval;

import lombok.Getter;

public class AlgorithmOptionsException extends Exception {
	private static final long serialVersionUID = 1L;
	
	@Getter
	private String detail;

	public AlgorithmOptionsException(String detail) {
		super();
		this.detail = detail;
	}

}
