/*
 * Immutable once built: the constructor takes email, first name, last name and the subscription
 * flag in that order.
 */
package com.solrirel.api.server;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The registration form of a trial or student licence.
 */
@Getter
@AllArgsConstructor
public class AccountRequest {
	private String email;
	private String firstName;
	private String lastName;
	private boolean subscribed;
}
