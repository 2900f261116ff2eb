/*
 * Acts as a LicenseListener that grants nothing. Every license check yields and reports an
 * inactive status, and hasFeature is always false. The callbacks for server errors, license
 * changes, value lookups and error reports throw IllegalArgumentException.
 */
package com.solrirel.integrity8;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing.ReportException;

import java.util.function.Consumer;

final class StubLicenseChecker implements LicenseListener
{

    private Consumer<LicenseStatus> resultListener;

    public StubLicenseChecker(Consumer<LicenseStatus> resultListener)
    {
        this.resultListener = resultListener;
    }

    @Override
    public LicenseStatus checkLicense(boolean setLicense)
    {
        // The status is built fresh on each call, sent to the listener, and also returned,
        // whatever setLicense holds.
        Booking.Builder builder = new Booking.Builder();
        builder.withReference("");
        builder.withActive(false);
        Booking result = builder.build();
        resultListener.accept(result);
        return result;

    }

    @Override
    public void onServerError(String message)
    {
            throw new IllegalArgumentException();
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public boolean hasFeature(LicenseFeature feature)
    {
        return false;
    }

    @Override
    public void onLicenseChanged(LicenseFeature feature)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getUsageStatus()
    {
        return new OperationResult(true, null);
    }

    @Override
    public String lookupValue(String key)
    {
        throw new IllegalArgumentException();
    }

    /**
     * There is no slot to release, so this does nothing.
     */
    @Override
    public void releaseLicense()
    {
    }

    @Override
    public void reportError(String errorId, String errorData) throws ReportException
    {
        throw new IllegalArgumentException();
    }

}
