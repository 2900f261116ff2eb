package com.solrirel.diagnostics;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class ResultConsumerAdapter implements LicenseProvider {

	public ResultConsumerAdapter(Consumer<LicenseStatus> consumer) {
		callback = consumer;
	}

	private Consumer<LicenseStatus> callback;

	@Override
	public LicenseStatus createResponse(boolean success) {
		RecordItem.Builder builder = new RecordItem.Builder();
		builder.setLabel("");
		builder.setEnabled(false);
		RecordItem result = builder.build();
		callback.accept(result);
		return result;
	}

	@Override
	public void setMessage(String message) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean checkContext(LicenseFeature feature) {
		return false;
	}

	@Override
	public void registerContext(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult createResult() {
		return new OperationResult(true, null);
	}

	@Override
	public String resolveName(String classname) {
		throw new IllegalArgumentException();
	}

	@Override
	public void reset() {
	}

	@Override
	public void registerEntry(String name, String path) throws LicenseException {
		throw new IllegalArgumentException();
	}
}
