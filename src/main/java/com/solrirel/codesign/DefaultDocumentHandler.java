package com.solrirel.codesign;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

/**
 * Handler for newly created documents. Prevents all licensing-related activity but passes each new status
 * to the callback.
 */
final class DefaultDocumentHandler implements DocumentHandler {
	/**
	 * The callback for new license statuses.
	 */
	private Consumer<LicenseStatus> consumer;

	/**
	 * Instantiates a new default handler.
	 * @param consumer The callback for new status messages.
	 */
	public DefaultDocumentHandler(Consumer<LicenseStatus> consumer) {
		this.consumer = consumer;
	}

	@Override
	public LicenseStatus newDocument(boolean first) {
		Task2.Builder builder = new Task2.Builder();
		builder.setCode("");
		builder.setActive(false);
		Task2 s = builder.build();
		consumer.accept(s);
		return s;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean canOpen(LicenseFeature feature) {
		return false;
	}

	@Override
	public OperationResult getStatus() {
		return new OperationResult(true, null);
	}

	@Override
	public void flush() {
		
	}

	@Override
	public void register(String key, String value) throws LicenseException {
		throw new IllegalArgumentException();
	}

	@Override
	public void activate(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public void reportError(String s) {
		throw new IllegalArgumentException();
	}

	@Override
	public String resolve(String signature) {
		throw new IllegalArgumentException();
	}

}
