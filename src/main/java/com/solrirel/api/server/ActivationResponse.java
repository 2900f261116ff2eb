/*
 * Adds only the email getter; the no-args constructor leaves every field, inherited ones included,
 * at its default.
 */
package com.solrirel.api.server;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The licence server's answer to a login: as LookupResponse, with the account's email.
 */
@Getter
@NoArgsConstructor
public class ActivationResponse extends LookupResponse {
	private String email;
}
