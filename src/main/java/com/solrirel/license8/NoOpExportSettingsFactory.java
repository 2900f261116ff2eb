/*
 * Builds one fixed settings object in create, passes it to the consumer given at construction and
 * returns it, while every other method returns a constant, does nothing, or throws
 * IllegalArgumentException. create ignores askUser, so each call builds a new object with the same
 * content. A null consumer makes create fail with a NullPointerException.
 */
package com.solrirel.license8;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/**
 * Returns fixed default settings and rejects all other requests.
 */
final class NoOpExportSettingsFactory implements ExportSettingsFactory {
    /**
     * Receives each settings object create builds, before the caller gets it.
     */
    private Consumer<LicenseStatus> consumer;

    public NoOpExportSettingsFactory(Consumer<LicenseStatus> consumer) {
        this.consumer = consumer;
    }
    @Override
    public LicenseStatus create(boolean askUser) {
    	ExportSettingsImpl.ExportSettingsBuilder ess = new ExportSettingsImpl.ExportSettingsBuilder();
		ess.name("");
		// ExportSettingsImpl returns showHeader from isValid, so the result reports isValid()
		// false; fields not set keep builder defaults, such as showRowNumbers true.
		ess.showHeader(false);
		ExportSettingsImpl settings = ess.build();
		consumer.accept(settings);
        return settings;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSupported(LicenseFeature type) {
        // No feature is ever supported, whatever the argument.
        return false;
    }

    @Override
    public void reset() {
        // no-op
    }

    @Override
    public void rejectName(String name) {
        // Each reject method, and resolvePath, throws regardless of its arguments.
        throw new IllegalArgumentException();
    }

    @Override
    public void rejectReport(LicenseFeature report) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getDefaultResult() {
        return new OperationResult(true, null);
    }

    @Override
    public String resolvePath(String basePath) {
        throw new IllegalArgumentException();
    }

    @Override
    public void rejectPair(String key, String value) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
