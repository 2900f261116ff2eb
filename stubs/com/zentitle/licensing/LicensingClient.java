/*
 * Stand-in for the outside Zentitle licensing client, which no registry serves here.
 * Only what account.role.AppEnvironment calls. There is no licence service to reach: it holds
 * no licence key, refuses every activation and every query with NO_LICENSE, and counts nothing.
 */
package com.zentitle.licensing;

/** The licence service's client for this installation. */
public final class LicensingClient {

	/** The result code of a call that succeeded. */
	public static final int OK = 0;

	/** The result code of a refused call: the service has no licence for this installation. */
	public static final int NO_LICENSE = -4212;

	/** The licence key activated on this installation; none here. */
	public String getLicenseKey() {
		return null;
	}

	/** Activates a licence key; refused. */
	public int activate(String licenseKey) {
		return NO_LICENSE;
	}

	/** The state of the activated licence; there is none. */
	public int getStatus() {
		return NO_LICENSE;
	}

	/** Stores a value of the activation (e.g. an offline activation text); refused. */
	public int putValue(String name, String value) {
		return NO_LICENSE;
	}

	/** A value of the activated licence; none, as there is no licence. */
	public String getValue(String name) {
		return null;
	}

	/** Reports or releases use of a feature; refused. */
	public int reportUsage(String sessionId, String feature, boolean release) {
		return NO_LICENSE;
	}

	/** The client id and secret of this installation; none is registered here. */
	public String getClientId() {
		return "";
	}

	public String getClientSecret() {
		return "";
	}

	/** The id of this program run at the service; none without a service. */
	public String getSessionId() {
		return "";
	}
}
