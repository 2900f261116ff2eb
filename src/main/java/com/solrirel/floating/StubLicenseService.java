/*
 * Implements FloatingLicenseListener without granting any license. createDefault builds an
 * inactive record with an empty key, passes it to the listener and returns it. Key and feature
 * operations throw IllegalArgumentException, availability is reported true, upgrades false, and
 * refresh does nothing.
 */
package com.solrirel.floating;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class StubLicenseService implements FloatingLicenseListener {
    private Consumer<LicenseStatus> listener;

    public StubLicenseService(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public LicenseStatus createDefault(boolean force) {
        LicenseRecord.Builder builder = new LicenseRecord.Builder();
        builder.setKey("");
        builder.setActive(false);
        // Fields not set here keep the builder defaults, so the record still reports valid as
        // true.
        LicenseRecord result = builder.build();
        // The listener receives the same instance that is returned; a null listener from the
        // constructor fails here.
        listener.accept(result);
        return result;
    }

    @Override
    public void rejectKey(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean canUpgrade(LicenseFeature feature) {
        return false;
    }

    @Override
    public void revoke(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getStatus() {
        // Reports success with a null payload.
        return new OperationResult(true, null);
    }

    @Override
    public String lookupKey(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void activate(String key, String email) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
