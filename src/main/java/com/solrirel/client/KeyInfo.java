/*
 * Holds one limit constant and cannot be instantiated.
 */
package com.solrirel.client;

/**
 * Limits on what is kept of a column's values for choosing scales and group terms.
 */
final class KeyInfo {

	/** The most distinct values a column offers as choices. */
	static final int MAX_DISTINCT_VALUES = 100;

	private KeyInfo() {
	}
}
