package com.solrirel.licensecheck;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class NullLicenseService implements LicenseService {

    private Consumer<LicenseStatus> onCreate;

    public NullLicenseService(final Consumer<LicenseStatus> consumer) {
        this.onCreate = consumer;
    }

    @Override
    public LicenseStatus create(final boolean update) {
        final var builder = new Notice.NoticeBuilder();
        builder.withTitle("");
        builder.withVisible(false);
        final var status = builder.build();
        // The consumer is called on every create, whatever the update flag is; a null consumer
        // would make this call throw.
        this.onCreate.accept(status);
        return status;
    }

    @Override
    public void setPlaceholder(String key) {
        throw new IllegalArgumentException();

    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public boolean matches(LicenseFeature feature) {
        return false;
    }

    @Override
    public void remove(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult successResponse() {
        // Reports success with a null payload.
        return new OperationResult(true, null);
    }

    @Override
    public String lookup(String feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public void reset() {

    }

    @Override
    public void put(String feature, String value) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
