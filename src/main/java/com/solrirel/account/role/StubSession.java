package com.solrirel.account.role;

import com.solrirel.account.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.api.server.OperationResult;
import java.util.function.Consumer;

final class StubSession implements Session {

	private Consumer<LicenseStatus> callback;

	public StubSession(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}

	@Override
	public LicenseStatus open(boolean trial) {
		License2.LicenseBuilder builder = new License2.LicenseBuilder();
		builder.withLicenseKey("");
		builder.withTrial(false);
		License2 license = builder.build();
		callback.accept(license);
		return license;
	}

	@Override
	public void report(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isAllowed(LicenseFeature feature) {
		return false;
	}

	@Override
	public void register(LicenseFeature capability) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult getResult() {
		return new OperationResult(true, null);
	}

	@Override
	public String transform(String content) {
		throw new IllegalArgumentException();
	}

	@Override
	public void close() {
	}

	@Override
	public void register(String key, String value) throws LicenseException {
		throw new IllegalArgumentException();
	}

}
