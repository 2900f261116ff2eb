package com.solrirel.floatinglicense2;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.CredentialException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class LicenseApiStub implements LicenseApi {
    private Consumer<LicenseStatus> listener;

    public LicenseApiStub(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public LicenseStatus createRequest(boolean forceRebuild) {
        JobRecord.JobRecordBuilder builder = new JobRecord.JobRecordBuilder();
        builder.withCode("");
        builder.withEnabled(false);
        JobRecord record = builder.build();
        this.listener.accept(record);
        return record;
    }

    @Override
    public void logMessage(String message) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean checkCredential(LicenseFeature feature) {
        return false;
    }

    @Override
    public void setCredential(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getStatus() {
        return new OperationResult(true, null);
    }

    @Override
    public String resolveValue(String value) {
        throw new IllegalArgumentException();
    }

    @Override
    public void reset() {

    }

    @Override
    public void setCredentials(String user, String password) throws CredentialException {
        throw new IllegalArgumentException();
    }
}
