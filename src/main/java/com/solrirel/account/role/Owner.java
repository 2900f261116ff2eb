/*
 * Immutable wrapper of one key string; AppEnvironment builds one only from a non-null linked
 * value.
 */
package com.solrirel.account.role;

/**
 * The licence a licence key is linked to at the licence service, by its key.
 */
public final class Owner {

	private final String licenseKey;

	public Owner(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getLicenseKey() {
		return licenseKey;
	}
}
