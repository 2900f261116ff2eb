package com.solrirel.jarverify;

import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseStatus;
import com.solrirel.api.server.OperationResult;

/**
 * Common interface of the license providers
 */
interface ZentitleProvider
{
  /**
   * Returns the activation status of the license
   *
   * @param suppressMessages - True indicates that no dialogs should be displayed
   * @return Returns whether there licenses are currently active
   */
  LicenseStatus checkLicense(boolean suppressMessages);

  void setActivationKey(String key);

  /**
   * Gives a yes/no answer without the dialogs that checkLicense can show.
   */
  boolean isLicensed();
  boolean hasFeature(LicenseFeature feature);
  void grantFeature(LicenseFeature feature);

  /**
   * Returns the last result received by the ZentitleProvider
   */
  OperationResult lastResult();

  /**
   * Returns a piece of license information
   *
   * @param propertyName - The information name to return the value for
   * @return Returns the String value of the property they are looking up
   */
  String lookup(String propertyName);
  void refresh();

  /**
   * A failed activation is reported by throwing LicenseException.
   */
  void activate(String activationKey, String recipient) throws LicenseException;
}
