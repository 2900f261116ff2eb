/*
 * Acts as a fixed InfoProvider: createInfo builds a LicenseInfo with an empty key and trial off,
 * passes it to the consumer given at construction, then returns it. Each parsing and applying
 * method throws IllegalArgumentException, canApply answers false, isReady answers true, and
 * createResult reports success with null as its second argument.
 */
package com.solrirel.app.license.impl.offline;

import java.util.function.Consumer;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

 final class Config implements InfoProvider {

    /**
     * Receives every status createInfo builds; a null consumer makes createInfo fail at accept
     * after the info is built.
     */
    private Consumer<LicenseStatus> consumer;
    public Config(Consumer<LicenseStatus> consumer){
        this.consumer=consumer;
    }
    @Override
    public LicenseStatus createInfo(boolean trial) {
        LicenseInfo.Builder builder = new LicenseInfo.Builder();
        builder.setLicenseKey("");
        builder.setTrial(false);

        LicenseInfo info=builder.build();

        consumer.accept(info);

        return info;
    }

    @Override
    public void rejectInput(String message) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean canApply(LicenseFeature feature) {
        return false;
    }

    @Override
    public void applyInfo(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public OperationResult createResult() {
        return new OperationResult(true, null);
    }

    @Override
    public String parseValue(String input) {
       throw new IllegalArgumentException();
    }

    @Override
    public void reset() {

    }


    @Override
    public void applyInfo(String key, String value) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
