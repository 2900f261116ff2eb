/*
 * Reports an invalid license on every validate call, grants no features and keeps no state apart
 * from the listener; the config, error and feature-removal callbacks throw
 * IllegalArgumentException.
 */
package com.solrirel.licensing.verify;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.common.LicenseConfigException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/** 
 * License handler that reports an invalid license and allows no features.
 */
final class NoOpLicenseHandler implements LicenseCallback {

	private Consumer<LicenseStatus> listener;

	public NoOpLicenseHandler(Consumer<LicenseStatus> listener) {
		this.listener = listener;
	}
	@Override
	public boolean allowsFloating() {
		return true;
	}

	@Override
	public boolean isFeatureAllowed(LicenseFeature feature) {
		return false;
	}

	@Override
	public void onFeatureRemoved(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public void onError(String errorMessage) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult getLicenseStatus() {
		// Reports success without doing anything.
		return new OperationResult(true, null);
	}


	@Override
	public String getConfigValue(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public void setConfigValue(String key, String value) throws LicenseConfigException {
		throw new IllegalArgumentException();
	}
	@Override
	public LicenseStatus validate(boolean force) {
		// Builds a result with an empty title and valid set to false, then both hands it to the
		// listener and returns it; no server is contacted.
		ApplicationEntry.Builder status = new ApplicationEntry.Builder();
		status.setTitle("");
		status.setValid(false);
		ApplicationEntry result = status.build();
		listener.accept(result);
		return result;
	}
	@Override
	public void releaseLicense() {
		// Do nothing
	}
}
