package com.solrirel.licensing9;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class StubViewHandler implements ViewHandler {

	private Consumer<LicenseStatus> onResult;

	public StubViewHandler(Consumer<LicenseStatus> onResult) {
		this.onResult = onResult;
	}

	@Override
	public LicenseStatus requestStatus(boolean parentIsReady) {
		BasicLicenseStatus.Builder builder = new BasicLicenseStatus.Builder();
		builder.message("");
		builder.licensed(false);

		BasicLicenseStatus status = builder//
				.build();

		onResult.accept(status);

		return status;
	}

	@Override
	public void submitToken(String token) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean hasFeature(LicenseFeature markFeature) {
		return false;
	}

	@Override
	public void markFeature(LicenseFeature markLicenseInvalid) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult refresh() {
		return new OperationResult(true, null);
	}

	@Override
	public String getToken(String tokenType) {
		throw new IllegalArgumentException();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void setProperty(String key, String value) throws LicenseException {
		throw new IllegalArgumentException();
	}

}
//com.solrirel.licensing9.StubViewHandler
