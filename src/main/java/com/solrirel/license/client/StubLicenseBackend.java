package com.solrirel.license.client;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class StubLicenseBackend implements LicenseBackend {
  private Consumer<LicenseStatus> statusConsumer;
  
  public StubLicenseBackend(Consumer<LicenseStatus> statusConsumer) {
    this.statusConsumer = statusConsumer;
  }
  
  @Override
  public void register(String first, String second) throws LicenseException {
    throw new IllegalArgumentException();
  }
  
  @Override
  public void release() {}
  
  @Override
  public String lookup(String key) {
    throw new IllegalArgumentException();
  }
  
  @Override
  public boolean isEnabled(LicenseFeature feature) {
    return false;
  }
  
  @Override
  public void enable(LicenseFeature feature) {
    throw new IllegalArgumentException();
  }
  
  @Override
  public boolean isAvailable() {
    return true;
  }
  
  @Override
  public LicenseStatus queryStatus(boolean refresh) {
    ProfileRecord.Builder builder1 = new ProfileRecord.Builder();
    builder1.setCode("");
    builder1.setActive(false);
    ProfileRecord profileRecord1 = builder1.build();
    this.statusConsumer.accept(profileRecord1);
    return profileRecord1;
  }
  
  @Override
  public OperationResult verify() {
    return new OperationResult(true, null);
  }
  
  @Override
  public void activate(String key) {
    throw new IllegalArgumentException();
  }
}
