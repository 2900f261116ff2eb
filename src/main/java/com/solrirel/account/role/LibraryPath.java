/*
 * Immutable holder of one string, set in the constructor and returned unchanged.
 */
package com.solrirel.account.role;

/**
 * The product code under which the native licence library is opened.
 */
public final class LibraryPath {

	private final String path;

	public LibraryPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
