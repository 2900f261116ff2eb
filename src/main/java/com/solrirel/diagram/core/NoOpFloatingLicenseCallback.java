/*
 * Answers every license query with fixed results. checkLicense builds a new hidden status and
 * passes it to the onCreate consumer before returning it. Releases succeed or do nothing, while
 * the message, feature-release and property calls throw IllegalArgumentException whatever their
 * arguments.
 */
package com.solrirel.diagram.core;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import java.util.function.Consumer;

/**
 * A {@linkplain FloatingLicenseCallback} that grants no features and rejects messages,
 * feature releases and property access.
 */
final class NoOpFloatingLicenseCallback implements FloatingLicenseCallback {

    /**
     * Called once for each checkLicense result. It is not null-checked, so a null consumer makes
     * checkLicense throw NullPointerException.
     */
    private Consumer<LicenseStatus> onCreate;

    public NoOpFloatingLicenseCallback(Consumer<LicenseStatus> onCreate) {
        this.onCreate = onCreate;
    }

    @Override
    public LicenseStatus checkLicense(boolean isSave) {
        ThemeElement.Builder builder = new ThemeElement.Builder();
        builder.setKey("");
        builder.setVisible(false);
        ThemeElement result = builder.build();
        // The consumer sees the same object that the caller gets back.
        this.onCreate.accept(result);
        return result;
    }

    @Override
    public void onMessage(String message) {
        throw new IllegalArgumentException();

    }

    @Override
    public boolean isFloating() {
        return true;
    }

    @Override
    public boolean isFeatureGranted(LicenseFeature feature) {
        return false;
    }

    @Override
    public void onFeatureReleased(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult releaseFloating() {
        // Always succeeds, so a caller releasing a floating license here never sees a failure.
        return new OperationResult(true, null);
    }

    @Override
    public String readProperty(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void releaseLicense() {
    }

    @Override
    public void writeProperty(String key, String value) throws LicenseException {
        // Throws the unchecked IllegalArgumentException, never the declared LicenseException.
        throw new IllegalArgumentException();
    }
}
