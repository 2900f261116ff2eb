package com.solrirel.cbsem.algorithm;

import lombok.Generated;
import lombok.Getter;

public class ValidationException extends Exception{
	private static final long serialVersionUID = 1L;
	private @Getter String reason;
	
	@Generated
	public ValidationException(String reason) {
		this.reason = reason;
	}
	
}
