/*
 * Getter-only; built empty or with ok flag, key and message in that order, and extended by
 * ActivationResponse with the account email.
 */
package com.solrirel.api.server;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The licence server's answer to a registration or a token: ok with the licence key, or the
 * message why not.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class LookupResponse {
	private boolean ok;
	private String licenseKey;
	private String message;
}
