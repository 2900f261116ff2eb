package com.solrirel.ibNuZ12CJTZOKgL.timesync;

import lombok.Getter;

public class DetailedException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	private String detail;
	
	public DetailedException(final String detail) {
		this.detail = detail;
	}
	
}
