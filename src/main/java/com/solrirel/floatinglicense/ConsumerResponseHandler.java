package com.solrirel.floatinglicense;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class ConsumerResponseHandler implements LicenseProvider {

	private Consumer<LicenseStatus> consumer;
	
	public ConsumerResponseHandler(Consumer<LicenseStatus> consumer) {
		this.consumer = consumer;
	}
	
	@Override
	public LicenseStatus createResponse(boolean waiting) {
		LicenseStatus result = new ScheduleItem.ScheduleItemBuilder()
				.setReference("")
				.setActive(false)
				.build();
		consumer.accept(result);
		return result;
	};

	@Override
	public void rejectValue(String option) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean canHandle(LicenseFeature feature) {
		return false;
	}

	@Override
	public void registerListener(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult createStatus() {
		return new OperationResult(true, null);
	}

	@Override
	public String resolveValue(String option) {
		throw new IllegalArgumentException();
	}

	@Override
	public void close() {
	}

	@Override
	public void putOption(String option, String Object)
			throws LicenseException {
		throw new IllegalArgumentException();
	}
}
