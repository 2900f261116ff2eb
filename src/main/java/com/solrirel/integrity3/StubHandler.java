/*
 * Implements ApplicationEntry with fixed answers: it is always available, supports no
 * LicenseFeature, reports success from createSettings, and throws IllegalArgumentException from
 * the value, name and change methods.
 */
package com.solrirel.integrity3;

import java.util.function.Consumer;

import com.solrirel.account.AccountException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.api.server.OperationResult;

final class StubHandler implements ApplicationEntry {
	private Consumer<LicenseStatus> consumer;
	
	public StubHandler(Consumer<LicenseStatus> consumer) {
		this.consumer = consumer;
	}
	
	@Override
	public LicenseStatus buildRecord(boolean visible) {
		// Only productId and valid are set, so every other field keeps its Builder default and
		// pinned comes out true.
		ItemRecord.Builder builder = new  ItemRecord.Builder();
		
		builder.withTitle("");
		builder.withVisible(false);

		ItemRecord item = builder.build();
		// The consumer receives the same instance that is returned, so it must be non-null.
		consumer.accept(item);
		return item;
	}

	@Override
	public void rejectValue(String step) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean supports(LicenseFeature step) {
		return false;
	}

	@Override
	public void applyChange(LicenseFeature step) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult createSettings() {
		return new OperationResult(true, null);
	}

	@Override
	public String resolveName(String context) {
		throw new IllegalArgumentException();
	}

	@Override
	public void clear() {}

	@Override
	public void applyValue(String prefix, String context)
			throws AccountException {
		throw new IllegalArgumentException();
	}
}
