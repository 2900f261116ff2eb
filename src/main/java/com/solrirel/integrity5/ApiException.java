package com.solrirel.integrity5;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private String reason;

}
