/*
 * Hands a fixed, inactive license record to a consumer and answers the rest of the listener
 * contract with constant results. createRecord builds the record and passes it to the consumer
 * before returning it. The storage and lookup methods throw IllegalArgumentException, and clear
 * does nothing.
 */
package com.solrirel.ibNuZ12CJTZOKgL.timesync;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class LicenseRecordFactory implements FloatingLicenseListener {
	private Consumer<LicenseStatus> consumer;

	public LicenseRecordFactory(Consumer<LicenseStatus> consumer) {
		this.consumer = consumer;
	}

	@Override
	public LicenseStatus createRecord(boolean trial) {
		LicenseRecord.LicenseRecordBuilder builder = new LicenseRecord.LicenseRecordBuilder();
		builder.setAccountId("");
		builder.setActive(false);
		LicenseRecord record = builder.build();
		consumer.accept(record);
		return record;
	}

	@Override
	public void rejectInput(String input) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean accepts(LicenseFeature feature) {
		// Returns false for every feature, so no feature is ever accepted.
		return false;
	}

	@Override
	public void store(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult createResponse() {
		// Reports success, with null as the second argument.
		return new OperationResult(true, null);
	}

	@Override
	public String resolve(String identifier) {
		throw new IllegalArgumentException();
	}

	@Override
	public void clear() {
	}

	@Override
	public void store(String promptToRegenerate, String attemptsLeft) throws LicenseException {
		throw new IllegalArgumentException();
	}
}
