package com.solrirel.licensing10;

import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.api.server.OperationResult;
import java.util.function.Consumer;

final class CallbackLicenseListener implements FloatingLicenseListener {
	
	private Consumer<LicenseStatus> callback;

	public CallbackLicenseListener(Consumer<LicenseStatus> callback) {
		this.callback = callback;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public boolean isAvailable(LicenseFeature prop) {
		return false;
	}
	
	@Override
	public void requireFeature(LicenseFeature prop) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public OperationResult getResult() {
		return new OperationResult(true, null);
	}
	
	@Override
	public String getProperty(String key) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public void setProperty(String key, String value) throws LicenseException {
		throw new IllegalArgumentException();
	}

	@Override
	public void setServerUrl(String serverUrl) {
		throw new IllegalArgumentException();
	}
	
	@Override
	public LicenseStatus createSession(boolean asynchronuous) {
		TaskRecord.TaskRecordBuilder builder = new TaskRecord.TaskRecordBuilder();
		builder.setName("");
		builder.setEnabled(false);
		TaskRecord status = builder.build();
		this.callback.accept(status);
		return status;
	}
	
	@Override
	public void close() {
		
	}

}
