/*
 * Getter-only; the Problem constants name the failure kinds an answer can carry, and the no-args
 * constructor leaves ok false and key and problem null.
 */
package com.solrirel.api.server;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The licence server's answer to a key of the former generation: ok with the key that replaces
 * it, or the problem.
 */
@Getter
@NoArgsConstructor
public class KeyCheckResult {

	public enum Problem {
		KEY_EXPIRED,
		KEY_UNKNOWN,
		MULTIKEY_MIGRATION_NOT_POSSIBLE,
		UNEXPECTED
	}

	private boolean ok;
	private String licenseKey;
	private Problem problem;
}
