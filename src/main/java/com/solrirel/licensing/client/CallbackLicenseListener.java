/*
 * Implements LicenseListener with fixed answers: only validateLicense does real work, building an
 * inactive status with an empty key, handing it to the stored callback and returning it, while the
 * setting, feature-notification and server-update methods always throw IllegalArgumentException.
 */
package com.solrirel.licensing.client;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class CallbackLicenseListener implements LicenseListener {
  private Consumer<LicenseStatus> callback;

  public CallbackLicenseListener(Consumer<LicenseStatus> callback) {
    this.callback = callback;
  }

  @Override
  public void releaseLicense() {}

  @Override
  public boolean hasFeature(LicenseFeature feature) {
    return false;
  }

  @Override
  public void notifyFeature(LicenseFeature feature) {
    throw new IllegalArgumentException();
  }

  @Override
  public OperationResult releaseSlot() {
    return new OperationResult(true, null);
  }

  @Override
  public void setCustomSetting(String key, String value) throws LicenseException {
    throw new IllegalArgumentException();
  }

  @Override
  public String getCustomSetting(String key) {
    throw new IllegalArgumentException();
  }

  @Override
  public boolean supportsFloatingLicense() {
    return true;
  }

  @Override
  public LicenseStatus validateLicense(boolean silentMode) {
    BasicLicenseStatus.Builder builder = new BasicLicenseStatus.Builder();
    builder.withKey("");
    builder.withActive(false);

    LicenseStatus status = builder.build();
    // The callback runs synchronously on the thread calling validateLicense, once per call, before
    // the status is returned; a null callback given to the constructor fails here with
    // NullPointerException.
    callback.accept(status);
    return status;
  }

  @Override
  public void onServerUpdate(String key) {
    throw new IllegalArgumentException();
  }
}
