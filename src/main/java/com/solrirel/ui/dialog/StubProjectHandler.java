/*
 * License check listener standing in for a real license: it is read-only, reports no features, and
 * its server info call returns a result built with true. createProject builds an empty,
 * non-required parameter, hands it to the callback given at construction, then returns the same
 * object. Setting a name, adding a feature, activating and resolving a value throw
 * IllegalArgumentException.
 */
package com.solrirel.ui.dialog;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class StubProjectHandler implements LicenseCheckListener {

	private Consumer<LicenseStatus> onCreated;

	public StubProjectHandler(Consumer<LicenseStatus> onCreated) {
		this.onCreated = onCreated;
	}

	@Override
	public LicenseStatus createProject(boolean assign) {
		ModelParameter.Builder builder = new ModelParameter.Builder();
		builder.withName("");
		builder.required(false);
		final ModelParameter lease = builder.build();
		// The callback receives the status before it is returned; the assign flag is ignored.
		onCreated.accept(lease);
		return lease;
	}

	@Override
	public void setName(String name) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		return false;
	}

	@Override
	public void addFeature(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult createServerInfo() {
		return new OperationResult(true, null);
	}

	@Override
	public void activate(String key, String hwid) throws LicenseException {
		throw new IllegalArgumentException();
	}

	@Override
	public void refresh() {
		// No refresh required
	}

	@Override
	public String resolveValue(String name) {
		throw new IllegalArgumentException();
	}
}
