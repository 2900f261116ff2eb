/*
 * Stands in as a license checker when no license applies. toggleFlag builds a non-floating record
 * and hands it to the callback. containsItem always answers false, so no feature is ever granted.
 * getServer reports success and clear does nothing. The mutating and name methods (setName,
 * addItem, resolveName, putEntry) throw IllegalArgumentException.
 */
package com.solrirel.bootstrap.interval;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseConfigException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

import java.util.function.Consumer;

final class NoOpLicenseChecker implements MutableTable {

    public NoOpLicenseChecker(Consumer<LicenseStatus> resultCallback) {
        this.resultCallback = resultCallback;
    } // end constructor

    /**
     * The flag is ignored, and each call builds a new record and reports it to the callback.
     */
    @Override
    public LicenseStatus toggleFlag(boolean flag) {
        Record.Builder b = new Record.Builder();
        b.setPrimaryId("");
        b.setFloating(false);
        Record record = b.build();
        resultCallback.accept(record);
        return record;
    }

    @Override
    public void setName(String name) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    /**
     * No feature is ever granted.
     */
    @Override
    public boolean containsItem(LicenseFeature feature) {
        return false;
    }

    @Override
    public void addItem(LicenseFeature feature) {
        throw new IllegalArgumentException();
    }

    /**
     * Reports success without contacting anything.
     */
    @Override
    public OperationResult getServer() {
        return new OperationResult(true, null);
    }

    @Override
    public String resolveName(String name) {
        throw new IllegalArgumentException();
    }

    @Override
    public void clear() {
    }

    @Override
    public void putEntry(String key, String value) throws LicenseConfigException {
        throw new IllegalArgumentException();
    }

    private Consumer<LicenseStatus> resultCallback;

} // end class
