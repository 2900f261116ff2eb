/*
 * Implements LicenseManager2 for running with no license: validation always yields a disabled
 * status, which is also pushed to the listener, and hasFeature never reports a feature.
 */
package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseValueException;

final class NullLicenseChecker implements LicenseManager2 {
    private Consumer<LicenseStatus> listener;

    public NullLicenseChecker(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new disabled status with an empty code and passes it to the listener
     * before returning it.
     */
    @Override public LicenseStatus validateLicense(boolean popupErrors) {
        var builder = new BasicLicenseStatus.Builder();
        builder.setCode("");
        builder.setEnabled(false);
        var result = builder.build();
        listener.accept(result);
        return result;
    }

    /**
     * Activation, feature requests and value reads or writes all throw IllegalArgumentException,
     * while deactivate reports success and release does nothing.
     */
    @Override public void activate(String customSerial) {
        throw new IllegalArgumentException();
    }

    @Override public boolean isAvailable() {return true;}

    @Override public boolean hasFeature(LicenseFeature feature) {
        return false;
    }

    @Override public void requestFeature(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override public OperationResult deactivate() {
        return new OperationResult(true, null);
    }

    @Override public String readValue(String id) {
        throw new IllegalArgumentException();
    }

    @Override public void release() {}

    @Override public void writeValue(String name, String value) throws LicenseValueException {
        throw new IllegalArgumentException();
    }

}
