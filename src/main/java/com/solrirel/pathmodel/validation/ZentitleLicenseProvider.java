package com.solrirel.pathmodel.validation;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class ZentitleLicenseProvider implements ChartGroup
{
    private Consumer<LicenseStatus> callback;

    public ZentitleLicenseProvider(Consumer<LicenseStatus> callback)
    {
        this.callback = callback;
    }

    @Override
    public LicenseStatus getLicenseStatus(boolean cached)
    {
        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.setCode(""); //$NON-NLS-1$
        builder.setEnabled(false);
        DeviceInfo info = builder.build();
        callback.accept(info);
        return info;
    }

    @Override
    public void setLicenseCode(String input)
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
    public void addFeature(LicenseFeature feature)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getResult()
    {
        return new OperationResult(true, null);
    }

    @Override
    public String resolve(String input)
    {
        throw new IllegalArgumentException();
    }

    @Override
    public void reset()
    {
        // do nothing
    }

    @Override
    public void activate(String lastCheckedDateValue, String licensePassword) throws LicenseException
    {
        throw new IllegalArgumentException();
    }
}
