package com.solrirel.license4;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;
	@Getter
	private String errorMessage;
}
