/*
 * License provider that never grants anything: each check builds an invalid status with an empty
 * message, passes it to the listener and returns it. hasFeature returns false for any feature, and
 * reportError, addFeature, lookupValue and setProperty all throw IllegalArgumentException.
 */
package com.solrirel.api.matrix;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseCheckException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class Config implements InfoProvider {
    private Consumer<LicenseStatus> listener;

    public Config(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public LicenseStatus checkLicense(boolean _quiet) {
        // The quiet flag is ignored, so the listener is notified even of this failure.
        LicenseInfo.Builder info = new LicenseInfo.Builder();
        info.setMessage("");
        info.setValid(false);
        LicenseInfo i = info.build();
        listener.accept(i);
        return i;
    }

    @Override
    public void reportError(String reason) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        // Always false, whatever feature is asked for.
        return false;
    }

    @Override
    public void addFeature(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getStatus() {
        // Reports success with no payload; nothing is held, so nothing is released.
        return new OperationResult(true, null);
    }

    @Override
    public String lookupValue(String _key) {

        throw new IllegalArgumentException();
    }

    @Override
    public void setProperty(String name, String value) throws LicenseCheckException {
        throw new IllegalArgumentException();
    }

    @Override
    public void release() {
        // nothing to do
    }
}
