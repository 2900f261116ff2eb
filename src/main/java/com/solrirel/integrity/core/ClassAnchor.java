package com.solrirel.integrity.core;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class ClassAnchor implements LicenseListener {

	private Consumer<LicenseStatus> consumer;

	public ClassAnchor(Consumer<LicenseStatus> consumer) {
		this.consumer = consumer;
	}

	@Override
	public LicenseStatus checkLicense(boolean silent) {
		LicenseInfo.Builder builder = new LicenseInfo.Builder();
		builder.withName("");
		builder.withActive(false);
		LicenseInfo li = builder.build();
		consumer.accept(li);
		return li;
	}

	@Override
	public void onLicenseMessage(String message) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isFloatingEnabled() {
		return true;
	}

	@Override
	public boolean isSupported(LicenseFeature feature) {
		return false;
	}

	@Override
	public void rejectEntry(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult getSessionInfo() {
		return new OperationResult(true, null);
	}

	@Override
	public String fetchProperty(final String name) {
		throw new IllegalArgumentException();
	}

	@Override
	public void releaseSeat() {
	}

	@Override
	public void setProperty(final String name, final String value) throws LicenseException {
		throw new IllegalArgumentException();
	}

}
