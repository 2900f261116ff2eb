package com.solrirel.ThDut9Ze6MafaTV;

public final class WrappedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WrappedException(Throwable cause) {
		super(cause);
	}
}
