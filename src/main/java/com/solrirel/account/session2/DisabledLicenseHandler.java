/*
 * Stands in as the session handler when licensing is disabled. Every license check yields an
 * invalid session with an empty message, and no feature is enabled. Floating use is still reported
 * as allowed. The error, feature-change, lookup and rejection callbacks throw
 * IllegalArgumentException.
 */
package com.solrirel.account.session2;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.FeatureRejectedException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class DisabledLicenseHandler implements SessionHandler {

	/**
	 * Receives each session built by checkLicense, before it is returned.
	 */
	private Consumer<LicenseStatus> resultCallback;
	
	public DisabledLicenseHandler(Consumer<LicenseStatus> resultCallback) {
		this.resultCallback = resultCallback;
	}

	@Override
	public LicenseStatus checkLicense(boolean silent) {
		// A new session is built on every call and the silent flag is ignored, so the callback
		// always runs.
		UserSession.Builder sessionBuilder = new UserSession.Builder();
		sessionBuilder.setMessage("");
		sessionBuilder.setValid(false);
		final UserSession session = sessionBuilder.build();
		resultCallback.accept(session);
		return session; 
	}

	@Override
	public void onValidationError(String errorMessage) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isFloatingAllowed() {
		return true;
	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {
		return false;
	}

	@Override
	public void onFeatureChanged(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult buildLeaseInfo() {
		// Reports success, since there is no lease to release.
		return new OperationResult(true, null);
	}

	@Override
	public String lookupValue(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public void releaseSeat() {
	}

	@Override
	public void rejectFeature(String feature, String reason) throws FeatureRejectedException {
		throw new IllegalArgumentException();
	}

}
