/*
 * ElementHost used when no license is in force. createVariable reports a hidden, unnamed status to
 * the listener, feature queries answer false, and the setters and text lookup reject every call.
 */
package com.solrirel.codesigning;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.ActivationException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class DisabledLicenseHandler implements ElementHost {
    /**
     * Receives each status that createVariable builds; a null listener fails on the first call.
     */
    private Consumer<LicenseStatus> listener;

    public DisabledLicenseHandler(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public LicenseStatus createVariable(boolean selected) {
        // The selected flag is ignored; each call builds a fresh hidden definition with an empty
        // name and reports it to the listener before returning it.
        VariableDefinition.Builder builder = new VariableDefinition.Builder();
        builder.withName("");
        builder.withVisible(false);
        VariableDefinition info = builder.build();
        listener.accept(info);
        return info;
    }

    @Override
    public void setName(String featureName) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isSelected() {
        return true;
    }

    @Override
    public boolean addChild(LicenseFeature f) {
        // With no license, every feature reports as not granted.
        return false;
    }

    @Override
    public void setParent(LicenseFeature f) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult getStyle() {
        // Nothing is held here, so there is nothing to release and the call simply reports success
        // with no payload.
        return new OperationResult(true, null);
    }

    @Override
    public String getLocalizedText(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setAttribute(String key, String value) throws ActivationException {
        throw new IllegalArgumentException();
    }
}
