/*
 * Implements the floating-license callbacks with fixed answers. checkLicense always builds an
 * inactive status with an empty message, hands it to the consumer given at construction and
 * returns it. Client permission is always refused, and floating mode is always reported. Failure,
 * rejection, property lookup and parameter setting throw IllegalArgumentException, and releasing a
 * seat does nothing.
 */
package com.solrirel.compare.ui;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class ConsumerSessionHandler implements FloatingLicenseListener {
    /**
     * Receives every status built by checkLicense; a null consumer makes checkLicense throw
     * NullPointerException after the status is built.
     */
    private Consumer<LicenseStatus> listener;
    public ConsumerSessionHandler(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }
    @Override
    public LicenseStatus checkLicense(boolean ghhh) {
        LicenseSnapshot.EntrySnapshotBuilder builder = new LicenseSnapshot.EntrySnapshotBuilder();
        
        builder.setMessage("");
        builder.setActive(false);
        var licenseStatus = builder.build();
        listener.accept(licenseStatus);
        return licenseStatus;
    }
    @Override
    public boolean isClientAllowed(LicenseFeature feature) {       
        return false; 
    }
    @Override
    public void onServerFailure(String msg) {
        throw new IllegalArgumentException();
    }
    @Override
    public boolean isFloatingLicense() {
        return true;
    }
    @Override
    public void onClientRejected(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }
    @Override
    public OperationResult getFloatingStatus() {
        // Reports success with a null payload regardless of any server state.
        return new OperationResult(true, null);
    }
    @Override
    public void releaseSeat() {

    }   
    @Override
    public String getProperty(String key) {
        throw new IllegalArgumentException();
    }
    @Override
    public void setParameter(String key, String value) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
