/*
 * Supplies a license status that is never valid: createStatus builds a RunSettings with an empty
 * product id and enabled false, passes it to the callback and returns it. hasFeature always
 * answers false, isAvailable true, fetchResult reports success, refresh does nothing, and setKey,
 * removeFeature, lookup and register all throw IllegalArgumentException.
 */
package com.solrirel.jarintegrity2;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class SettingsSupplier implements InfoProvider {
	private Consumer<LicenseStatus> onCreated;

	public SettingsSupplier(Consumer<LicenseStatus> onCreated) {
		this.onCreated = onCreated;

	}

	@Override
	public LicenseStatus createStatus(boolean check) {
		RunSettings.Builder builder = new RunSettings.Builder();
		builder.withProductId("");
		builder.withEnabled(false);
		RunSettings s = builder.build();
		// The callback receives each new status before the caller gets it back.
		onCreated.accept(s);
		return s;
	}

	@Override
	public void setKey(String key) {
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
	public void removeFeature(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult fetchResult() {
		return new OperationResult(true, null);
	}

	@Override
	public String lookup(String info) {
		throw new IllegalArgumentException();
	}

	@Override
	public void refresh() {
	}

	@Override
	public void register(String registrationKey, String productId) throws LicenseException {
		throw new IllegalArgumentException();

	}

}
