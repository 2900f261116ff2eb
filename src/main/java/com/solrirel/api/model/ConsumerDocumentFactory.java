/*
 * Provides a ProjectAccess whose getAlignment hands a freshly built, disabled record to the
 * supplied consumer before returning it. Other operations report a dirty state, support no
 * approach, return a successful connection result or do nothing on reload; the rest throw
 * IllegalArgumentException, so callers must use only the non-throwing ones.
 */
package com.solrirel.api.model;

import java.util.function.Consumer;
import com.solrirel.AccountApi;
import com.solrirel.api.server.OperationResult;

final class ConsumerDocumentFactory implements ProjectAccess {

	private Consumer<AccountApi.LicenseStatus> consumer;

	public ConsumerDocumentFactory(final Consumer<AccountApi.LicenseStatus> consumer) {
		this.consumer = consumer;
	}

	@Override
	public AccountApi.LicenseStatus getAlignment(final boolean includeMeasure) {
		final ContentRecord.Builder builder = new ContentRecord.Builder();
		builder.setCode("");
		builder.setEnabled(false);
		final ContentRecord bm = builder.build();
		// The consumer sees the same instance that is returned, before the caller receives it;
		// includeMeasure is ignored.
		consumer.accept(bm);
		return bm;
	}

	@Override
	public void showMessage(final String msg) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isDirty() {
		return true;
	}

	@Override
	public boolean isApproachSupported(final AccountApi.LicenseFeature type) {
		return false;
	}

	@Override
	public void setApproach(final AccountApi.LicenseFeature algorithm) {
		throw new IllegalArgumentException();
	}

	@Override
	public void saveFile(final String name, final String data) throws AccountApi.ApiException {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult getServerConnection() {
		return new OperationResult(true, null);
	}

	@Override
	public String translate(final String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public void reload() {
		// NOOP
	}
}
