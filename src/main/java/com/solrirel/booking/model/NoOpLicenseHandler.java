/*
 * Handles licensing when nothing is licensed. Each check pushes and returns an inactive status
 * with an empty code, and every feature is denied.
 */
package com.solrirel.booking.model;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.PropertyException;

import java.util.function.Consumer;

final class NoOpLicenseHandler  implements LicenseListener {

    private Consumer<LicenseStatus> listener;

    public NoOpLicenseHandler(final Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

	@Override        
	public LicenseStatus checkLicense(boolean initialized) {
		DefaultLicenseStatus.Builder builder = new DefaultLicenseStatus.Builder();
		builder.withCode("");
		builder.withActive(false);
		DefaultLicenseStatus status = builder.build();
		// The listener is notified on every check, not only on changes.
		listener.accept(status);
		return status;
	}
    
    @Override
    public void onLicenseFailure(String errorMessage) {
        // Throws, as do onFeatureChange, readProperty and setProperty, so license callbacks and
        // property access must not be routed to this handler.
        throw new IllegalArgumentException();
    }
    
    @Override
    public boolean isFloatingAllowed() {
        return true;
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature key) {
        return false;
    }

	@Override
	public void onFeatureChange(LicenseFeature feature) {
		throw new IllegalArgumentException();
	}

	/**
	 * Nothing is held, so releasing does nothing. createClientStatus likewise reports success
	 * without side effects.
	 */
	@Override
    public void releaseLicense() {
    }

    @Override
    public OperationResult createClientStatus() {
    	return new OperationResult(true,null);
    };
    
	@Override
	public String readProperty(String propertyName) {
		throw new IllegalArgumentException();
	}

	@Override
	public void setProperty(String propertyKey, String propertyValue) throws PropertyException {
		throw new IllegalArgumentException();
	}
}
