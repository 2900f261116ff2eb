/*
 * A license listener for when no license checking applies. Validation publishes and returns a
 * status built only with an empty message and floating set to false, no feature is ever allowed,
 * and releasing reports success without doing anything. Revalidation, feature rejection and
 * property access throw IllegalArgumentException, so callers must not reach them with this
 * listener.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import java.util.function.Consumer;

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicensePropertyException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.api.server.OperationResult;

final class NullLicenseChecker implements LicenseListener {

    private Consumer<LicenseStatus> resultConsumer;

    public NullLicenseChecker(Consumer<LicenseStatus> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    @Override
    public LicenseStatus validate(boolean updateLicense) {
        // Only the message and the floating flag are set; every other field keeps the builder's
        // default.
        ScheduledEvent.Builder builder = new ScheduledEvent.Builder();
        builder.setMessage("");
        builder.setFloating(false);
        ScheduledEvent event = builder.build();
        resultConsumer.accept(event);
        return event;
    }

    @Override
    public void revalidate(String licenseServer) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isFloatingAllowed() {
        return true;
    }

    @Override
    public boolean isFeatureAllowed(LicenseFeature feature) {
        // Every feature query answers false, so no licensed feature is enabled.
        return false;
    }

    @Override
    public void onFeatureRejected(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult releaseAndGetStatus() {
        // Reports success although no seat is ever held.
        return new OperationResult(true, null);
    }

    @Override
    public String getLicenseProperty(String property) {
        throw new IllegalArgumentException();
    }

    @Override
    public void releaseSeat() {
        // Do nothing
    }

    @Override
    public void setLicenseProperty(String property, String value) throws LicensePropertyException {
        throw new IllegalArgumentException();
    }

}
