/*
 * An immutable pair set once through the constructor, user id first, then secret, and read through
 * getters.
 */
package com.solrirel.api.server;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The client id and secret this installation identifies itself with at the licence server.
 */
@Getter
@AllArgsConstructor
public class Credentials {
	private String userId;
	private String secret;
}
