/*
 * Supplies an InfoProvider that answers with fixed values and stores nothing: lookups, credential
 * saves, input rejection and feature saves throw IllegalArgumentException, it reports itself
 * enabled with a successful default result and no feature match, and create builds an invalid
 * record that the supplied callback sees before it is returned.
 */
package com.solrirel.license2;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class LicenseStub implements InfoProvider {

	/**
	 * Run on each record that create produces, before the caller gets it, so the callback can fill
	 * in or inspect the record.
	 */
	private Consumer<LicenseStatus> initializer;

	public LicenseStub(Consumer<LicenseStatus> initializer) {
		this.initializer = initializer;
	}

	@Override
	public String resolve(String name) {
		throw new IllegalArgumentException();
	}

	@Override
	public void saveCredentials(String username, String password) throws LicenseException {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult getDefaultResult() {
		return new OperationResult(true, null);
	}

	@Override
	public void reset() {
	}

	@Override
	public void rejectInput(String message) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean matches(LicenseFeature feature) {
		return false;
	}

	@Override
	public void save(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public LicenseStatus create(boolean apply) {
		// Each call builds a fresh record with an empty product id and valid false; the apply flag
		// is not used.
		LicenseRecord.Builder builder = new LicenseRecord.Builder();
		builder.withProductId("");
		builder.withValid(false);
		LicenseRecord ls = builder.build();
		initializer.accept(ls);
		return ls;
	}
}
