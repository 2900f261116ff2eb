/*
 * Stand-in for the outside licence library (license4j), which no registry serves here.
 * Only the members the program calls.
 */
package com.license4j;

/**
 * Base of the handler that the library calls back while a floating licence is held. It keeps the
 * last validation result the library handed to it.
 */
public abstract class FloatingLicenseCheckTimerHandler implements Runnable {
	private License license;

	public License getLicense() {
		return license;
	}

	void setLicense(License license) {
		this.license = license;
	}
}
