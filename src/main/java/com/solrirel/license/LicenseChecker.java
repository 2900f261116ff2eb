/*
 * Derives a machine identifier as the lowercase hex SHA-256 of the local host name and the user
 * name, joined by a slash.
 */
package com.solrirel.license;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;

/**
 * Identifies this machine towards the licence service.
 */
public final class LicenseChecker {

	/**
	 * A SHA-256 digest of the host name and the user name, or empty when the host name cannot be
	 * read.
	 */
	public Optional<String> getMachineId() {
		try {
			String host = InetAddress.getLocalHost().getHostName();
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The same host and user always give the same 64-character id. A missing user.name
			// property is concatenated as the text null.
			byte[] hash = digest.digest((host + "/" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
			return Optional.of(HexFormat.of().formatHex(hash));
		} catch (Exception e) {
			return Optional.empty();
		}
	}
}
