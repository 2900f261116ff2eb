package com.solrirel.licensing2;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class StubLicenseGuard implements LicenseGuard {

    private Consumer<LicenseStatus> sink;

    public StubLicenseGuard(Consumer<LicenseStatus> sink) {
        this.sink = sink;
    }

    @Override
    public LicenseStatus createSession(boolean activateFromVault) {
        var builder = new SessionData.SessionDataBuilder();
        builder.setKey("");
        builder.setActive(false);
        var data = builder.build();
        sink.accept(data);
        return data;
    }

    @Override
    public void reject(String message) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isAllowed(LicenseFeature feature) {
        return false;
    }

    @Override
    public void enforce(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult createResponse() {
        return new OperationResult(true, null);
    }

    @Override
    public String decode(String encodedPayload) {
        throw new IllegalArgumentException();
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void enforce(String vaultToken, String vaultSecret) throws LicenseException {
        throw new IllegalArgumentException();
    }

}
