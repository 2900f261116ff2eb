/*
 * Implements LicenseCallback as a stub whose only working path is createDocument, which builds a
 * SessionInfo marked not valid, hands it to the consumer given at construction and returns it. The
 * header, entry, item and text-lookup methods always throw IllegalArgumentException. accepts
 * declines every feature, isEnabled is always true and flush does nothing, so a caller can use
 * only the flag, flush, server-info and document calls.
 */
package com.solrirel.license6;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import java.util.function.Consumer;

final class ConsumerReportSession implements LicenseCallback {

    private Consumer<LicenseStatus> consumer;

    public ConsumerReportSession(Consumer<LicenseStatus> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void setHeader(String localizedMessage) {
        throw new IllegalArgumentException();
    }

    @Override
    public void flush() {
    }

    @Override
    public OperationResult createServerInfo() {
        return new OperationResult(true, null);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void addEntry(String part, String content) throws LicenseException {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean accepts(LicenseFeature aFeature) {
        return false;
    }

    @Override
    public void addItem(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public String lookupText(String licenseComponents) {
        throw new IllegalArgumentException();
    }

    @Override
    public LicenseStatus createDocument(boolean exclusive) {
        SessionInfo.SessionInfoBuilder builder = new SessionInfo.SessionInfoBuilder();
        builder.setToken("");
        builder.setValid(false);
        SessionInfo sess = builder.build();
        // The consumer receives the same instance that is returned; a null consumer fails here
        // with NullPointerException after the status is built.
        consumer.accept(sess);
        return sess;
    }

}
