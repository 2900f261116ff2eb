/*
 * Reports that no license is present: each checkLicense call builds a disabled status with an
 * empty name, hands it to the listener and returns it. Reading or writing settings and the error
 * and feature callbacks all throw IllegalArgumentException, and no feature is ever enabled.
 * isEnabled and authorize both report success, and refresh does nothing.
 */
package com.solrirel.client.app.licensing.provider;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseSettingsException;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class ApiException3 implements PlsSettingsHost {

	private Consumer<LicenseStatus> statusListener;

	public ApiException3(Consumer<LicenseStatus> statusListener) {

		this.statusListener = statusListener;

	}

	@Override
	public LicenseStatus checkLicense(boolean silent) {

		ScanEntry.Builder status = new ScanEntry.Builder();

		status.setName("");
		status.setEnabled(false);

		ScanEntry result = status.build();

		// The listener is told on every call, whether silent or not, unlike the validating host,
		// which stays quiet about failed silent checks.
		statusListener.accept(result);

		return result;

	}

	@Override
	public void onError(String message) {

		throw new IllegalArgumentException();

	}

	@Override
	public boolean isEnabled() {

		return true;

	}

	@Override
	public boolean isFeatureEnabled(LicenseFeature feature) {

		return false;

	}

	@Override
	public void onFeature(LicenseFeature feature) {

		throw new IllegalArgumentException();

	}

	@Override
	public OperationResult authorize() {

		return new OperationResult(true, null);

	}

	@Override
	public String readSetting(String name) {

		throw new IllegalArgumentException();

	}

	@Override
	public void refresh() {

	}

	@Override
	public void writeSetting(String name, String value) throws LicenseSettingsException {

		throw new IllegalArgumentException();

	}

}
