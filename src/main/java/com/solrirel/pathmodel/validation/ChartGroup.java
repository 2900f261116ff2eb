package com.solrirel.pathmodel.validation;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/**
 * Provides the license status, license features and activation.
 */
interface ChartGroup
{
    /**
     * @return  license status
     */
    public LicenseStatus getLicenseStatus(boolean cached);

    /**
     * Sets the license code.
     */
    public void setLicenseCode(String code);

    public boolean isAvailable();

    /**
     * @param   feature  license feature
     * @return  true if <code>feature</code> is available
     */
    public boolean hasFeature(LicenseFeature feature);
    
    /**
     * Adds the given feature.
     * @param   feature  license feature to add
     */
    public void addFeature(LicenseFeature feature);


    public OperationResult getResult();


    /**
     * Returns the value for the given name.
     * 
     * @param   name   the name of the key to get the value for
     * @return  the value for <code>name</code>
     */
    public String resolve(String name);


    /**
     * Resets the provider.
     */
    public void reset();


    /**
     * Activates the provider.
     * 
     * @throws  LicenseException      if activation fails
     */
    public void activate(String lastCheckedDateValue, String licensePassword) throws LicenseException;
}
