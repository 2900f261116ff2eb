/*
 * Getter-only holder whose no-args constructor leaves both flags false and the key, email and
 * message null until filled.
 */
package com.solrirel.api.server;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The licence server's answer to a licence reset: done with the key, awaiting the confirmation
 * sent to the email, or the message why not.
 */
@Getter
@NoArgsConstructor
public class ResetResponse {
	private boolean resetDone;
	private boolean confirmReset;
	private String licenseKey;
	private String email;
	private String message;
}
