/*
 * Stands in for the indicator panel host when no license is present. isLicensed answers false for
 * any feature, isReady answers true and refresh does nothing. fetchCorrelationMatrix builds a
 * disabled status item, passes it to the consumer given at construction and returns it. The
 * message, text lookup and license requirement methods throw IllegalArgumentException for any
 * argument.
 */
package com.solrirel.licensing.actions;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class NoLicenseProvider implements IndicatorPanelHost {

    /**
     * Receives every status item that fetchCorrelationMatrix builds, before that item is returned.
     */
    private Consumer<LicenseStatus> statusConsumer;

    public NoLicenseProvider(Consumer<LicenseStatus> statusConsumer) {
        this.statusConsumer = statusConsumer;
    }

    @Override
    public boolean isLicensed(LicenseFeature licenseFeature) {
        // Returns false for every feature, null included.
        return false;
    }

    @Override
    public LicenseStatus fetchCorrelationMatrix(boolean reset) {
        LicenseStatusItem.Builder builder = new LicenseStatusItem.Builder();
        builder.withName(""); //$NON-NLS-1$
        builder.withEnabled(false);

        LicenseStatusItem item = builder.build();
        // The consumer and the caller get the same instance, and a new one is built on each call.
        statusConsumer.accept(item);
        return item;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void showMessage(String message) {
        // Throws for any message, null included, so callers must not route messages through this
        // host.
        throw new IllegalArgumentException();
    }

    @Override
    public String lookupText(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void requireLicenseFor(String message, String email) throws LicenseException {
        throw new IllegalArgumentException();
    }

    @Override
    public void requireLicense(LicenseFeature licenseFeature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getServer() {
        // Each call builds a new result from true and null; nothing is cached.
        return new OperationResult(true, null);
    }

}
