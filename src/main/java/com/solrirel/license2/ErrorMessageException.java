package com.solrirel.license2;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ErrorMessageException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String errorMessage;
	
}
