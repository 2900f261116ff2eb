/*
 * Stands in as a license checker that never grants a license: every check reports an invalid
 * status with an empty message, and no feature is ever available. Operations it does not support
 * throw IllegalArgumentException, while shutdown and refresh do nothing.
 */
package com.solrirel.integrity2;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class StubLicenseChecker implements LicenseChecker {

	private Consumer<LicenseStatus> listener;

	public StubLicenseChecker(Consumer<LicenseStatus> statusListener) {
		this.listener = statusListener;
	}

	@Override
	public LicenseStatus check(boolean checkAutomatically) {
		LicenseStatusImpl.Builder builder = new LicenseStatusImpl.Builder();
		builder.setMessage("");
		builder.setValid(false);
		LicenseStatusImpl status = builder.build();
		// The listener is notified on every call, whether or not the check was automatic.
		listener.accept(status);
		return status;
	}

	@Override
	public void onError(String callbackInfo) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		return false;
	}

	@Override
	public void release(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult shutdown() {
		// Reports success even though it releases nothing.
		return new OperationResult(true, null);
	}

	@Override
	public String getMessage(String req) {
		throw new IllegalArgumentException();
	}

	@Override
	public void refresh() {
	}

	@Override
	public void register(String registrationCode, String userComment) throws LicenseCheckException {
		throw new IllegalArgumentException();
	}
}
