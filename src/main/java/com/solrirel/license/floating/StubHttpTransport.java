/*
 * Answers license queries locally without any network traffic: each createResponse call builds an
 * inactive status with an empty code, hands it to the consumer given at construction and returns
 * it. The class reports itself online with no features and a successful status. It rejects base
 * URL, subscription, parameter and header calls with IllegalArgumentException.
 */
package com.solrirel.license.floating;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

final class StubHttpTransport implements UnsupportedOperationError {

    private Consumer<LicenseStatus> responseConsumer;

    public StubHttpTransport(Consumer<LicenseStatus> responseConsumer) {
        this.responseConsumer = responseConsumer;
    }

    @Override
    public LicenseStatus createResponse(boolean isExpired) {
        // The isExpired flag is ignored, so expired and unexpired requests get the same inactive
        // status; a null consumer fails here with NullPointerException.
        var builder = new TaskRecord.Builder();
        builder.setCode("");
        builder.setActive(false);
        var ls = builder.build();
        responseConsumer.accept(ls);
        return ls;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean hasFeature(LicenseFeature feature) {
        return false;
    }

    @Override
    public void subscribe(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getStatus() {
        // Always reports success, with no attached payload.
        return new OperationResult(true, null);
    }

    @Override
    public String getParameter(String name) {
        throw new IllegalArgumentException();
    }

    @Override
    public void flush() {
    }

    @Override
    public void setHeader(String name, String value) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
