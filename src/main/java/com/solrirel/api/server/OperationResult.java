package com.solrirel.api.server;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OperationResult {
	private boolean ok;
	private String message;

	public boolean isOk() {
		return ok;
	}
	public String getMessage() {
		return message;
	}
}
