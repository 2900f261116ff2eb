/*
 * Acts as a LicenseCheckListener that never grants anything. Each status query builds an invalid
 * Reservation with an empty message, passes it to the callback given at construction and returns
 * that same object. Every feature is reported as not allowed. Key entry, feature checks, id
 * resolution and activation all throw IllegalArgumentException, while getResult always reports
 * success.
 */
package com.solrirel.booking.model2;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.booking.model2.Reservation;

final class ApplicationEntry implements LicenseCheckListener {

	private Consumer<Reservation> callback;
	
	public ApplicationEntry(Consumer<Reservation> callback) {
		this.callback = callback;
	}

	@Override
	public Reservation getStatus(boolean allowCached) {
		BasicReservation.Builder builder = new BasicReservation.Builder();
		builder.message("");
		builder.valid(false);
		BasicReservation callback = builder.build();
		// The callback receives the reservation before the caller does, on every call, whatever
		// allowCached is.
		this.callback.accept(callback);
		return callback;
	}

	@Override
	public void setKey(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isAllowed(LicenseFeature feature) {
		return false;
	}

	@Override
	public void check(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult getResult() {
		return new OperationResult(true, null);
	}

	@Override
	public String resolve(String id) {
		throw new IllegalArgumentException();
	}

	@Override
	public void reset() {
	}

	@Override
	public void activate(String key, String feature)
			throws LicenseException {
		throw new IllegalArgumentException();
	}

}
