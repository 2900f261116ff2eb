/*
 * Acts as a license provider that grants nothing: checkLicense builds a disabled status, passes it
 * to the callback and returns it, and hasFeature answers false for every feature. onFailure,
 * releaseFeature, lookupValue and verifyFeature all throw IllegalArgumentException, while
 * releaseSeat does nothing and getDefaultResult reports success without releasing anything.
 */
package com.solrirel.certcheck;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class NoOpLicenseChecker implements LicenseProvider {

    private Consumer<LicenseStatus> callback;

    public NoOpLicenseChecker(Consumer<LicenseStatus> callback) {
        this.callback = callback;
    }

    @Override
    public LicenseStatus checkLicense(boolean validOnly) {
        // Only the key and the enabled flag are set, and enabled is false, so every check reports
        // an unlicensed state.
        final TaskRecord.Builder builder = new TaskRecord.Builder();
        builder.setKey("");
        builder.setEnabled(false);
        final TaskRecord result = builder.build();
        callback.accept(result);
        return result;
    }

    @Override
    public void onFailure(String message) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isFloatingSupported() {
        return true;
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        return false;
    }

    @Override
    public void releaseFeature(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getDefaultResult() {
        return new OperationResult(true, null);
    }

    @Override
    public String lookupValue(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void releaseSeat() {

    }

    @Override
    public void verifyFeature(String name, String value) throws LicenseCheckException {
        throw new IllegalArgumentException();
    }
}
