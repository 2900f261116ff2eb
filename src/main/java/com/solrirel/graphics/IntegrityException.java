package com.solrirel.graphics;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class IntegrityException extends Exception {

	private static final long serialVersion = 1L;
	
	@Getter
	private String reason;
}
