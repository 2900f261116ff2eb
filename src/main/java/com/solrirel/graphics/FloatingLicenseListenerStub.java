package com.solrirel.graphics;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class FloatingLicenseListenerStub implements FloatingLicenseListener {

	private Consumer<LicenseStatus> listener;
	
	public FloatingLicenseListenerStub(Consumer<LicenseStatus> listener) {
		this.listener = listener;
	}

	@Override
	public LicenseStatus createSession(boolean flag) {
		var builder = new LicenseResultBuilder.Builder();
		builder.setName("");
		builder.setIsOnline(false);
		var ret = builder.build();
		listener.accept(ret);
		return ret;
	}

	@Override
	public void close() {
		// nop
	}

	@Override
	public void addFeature(String feature, String alias) throws LicenseException {
		throw new IllegalArgumentException();
	}

	@Override
	public void rejectName(String name) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isReady() {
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
	public OperationResult createEmptyResult() {
		return new OperationResult(true, null);
	}
	
	@Override
	public String resolveAlias(String alias) {
		throw new IllegalArgumentException();
	}
}
