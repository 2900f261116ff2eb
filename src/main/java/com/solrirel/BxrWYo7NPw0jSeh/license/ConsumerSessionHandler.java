package com.solrirel.BxrWYo7NPw0jSeh.license;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.Account;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing.LicensingException;

final class ConsumerSessionHandler implements LicenseProvider {

	private Consumer<Account> listener;

	public ConsumerSessionHandler(Consumer<Account> listener) {
		this.listener = listener;
	}

	@Override
	public Account createSession(boolean forceNewSession) {
		AccountRecord.Builder builder = new AccountRecord.Builder();
		builder.withCode("");
		builder.withEnabled(false);
		AccountRecord account = builder.build();

		listener.accept(account);
		return account;
	}

	@Override
	public void setSessionId(String sessionId) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean containsListener(LicenseFeature feature) {
		return false;
	}

	@Override
	public void removeListener(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult createDefaultResult() {
		return new OperationResult(true,null);
	}

	@Override
	public String lookupValue(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public void flush() {
	}

	@Override
	public void setProperty(String key, String value) throws LicensingException {
		throw new IllegalArgumentException();
	}

}
