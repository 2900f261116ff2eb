/*
 * LicenseProvider that never grants anything: validation always yields an invalid status with an
 * empty name, and every feature lookup returns false. It opens no server connection and holds no
 * license, so stopping and asking for the server state do nothing but report success.
 */
package com.solrirel.license3;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseValueException;

final class NoOpLicenseChecker implements LicenseProvider
{
  public NoOpLicenseChecker(Consumer<LicenseStatus> listener)
  {
    this.listener = listener;
  }

  @Override
  public LicenseStatus validateLicense(boolean silentOnFailure)
  {
    // The listener receives the same invalid status that is returned on every call, whatever
    // silentOnFailure says.
    ProjectEntry.Builder builder = new ProjectEntry.Builder();
      builder.withName("");
      builder.withValid(false);    
      ProjectEntry retval = builder.build();
            
      listener.accept(retval);
      return retval;
  }

  @Override
  public void onValidationFailure(String message)
  {
    // Failure callbacks, feature removal and both unsupported-value methods always throw
    // IllegalArgumentException here.
    throw new IllegalArgumentException();
  }


  private Consumer<LicenseStatus> listener;

  @Override
  public boolean isAvailable()
  {
    return true;
  }

  @Override
  public boolean isFeatureAllowed(LicenseFeature feature)
  {
    return false;
  }

  @Override
  public void onFeatureRemoved(LicenseFeature feature)
  {
    throw new IllegalArgumentException();
  }

  @Override
  public OperationResult currentServerState()
  {
    return new OperationResult(true, null);
  }

  @Override
  public String getUnsupportedValue(String key)
  {
    throw new IllegalArgumentException();
  }

  @Override
  public void onStop()
  {
    // nop
  }

  @Override
  public void setUnsupportedValue(String name, String value) throws LicenseValueException
  {
    throw new IllegalArgumentException();
  }

}
