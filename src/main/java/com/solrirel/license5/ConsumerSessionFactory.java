/*
 * Adapts a callback into a Canvas whose only working operation is createSession: each call builds
 * an unnamed, hidden BasicLicenseStatus, passes it to the stored consumer and returns that same
 * object. The other operations give fixed answers or throw IllegalArgumentException for every
 * input.
 */
package com.solrirel.license5;

import java.util.function.Consumer;

import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.api.server.OperationResult;

final class ConsumerSessionFactory implements Canvas {
	/**
	 * Set once in the constructor; it receives every status that createSession builds.
	 */
	private Consumer<LicenseStatus> sessionConsumer;

	public ConsumerSessionFactory(Consumer<LicenseStatus> sessionFactory) {
		this.sessionConsumer = sessionFactory;
	}

	@Override
	public LicenseStatus createSession(boolean viewerMode) {
		BasicLicenseStatus.Builder builder = new BasicLicenseStatus.Builder();
		builder.setName("");
		builder.setVisible(false);
		BasicLicenseStatus ret = builder.build();
		// The consumer sees the object before the caller does, and both hold the same instance;
		// viewerMode has no effect on the result.
		sessionConsumer.accept(ret);
		return ret;
	}

	@Override
	public void closeSession(String sessionId) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean hasFeature(LicenseFeature feature) {
		return false;
	}

	@Override
	public void addFeature(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public OperationResult createResponse() {
		return new OperationResult(true, null);
	}

	@Override
	public String getValue(String id) {
		throw new IllegalArgumentException();
	}

	@Override
	public void refresh() {
		// Not implemented
	}

	@Override
	public void setValue(String key, String value)
			throws LicenseException {
		throw new IllegalArgumentException();

	}

}
