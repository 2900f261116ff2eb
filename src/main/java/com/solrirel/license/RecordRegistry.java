package com.solrirel.license;

import javafx.beans.property.BooleanProperty;

import com.solrirel.api.server.ServerHandler;

/**
 * Holds license state, per-feature flags and server listeners; a RecordItem is a LicenseStatus and
 * can be passed to apply.
 */
public interface RecordRegistry {

    /**
     * Returns a JavaFX property, so callers can bind to it or attach change listeners.
     */
    BooleanProperty featureProperty(LicenseFeature feature);

    void load();

    void save();

    void start();

    void stop();

    void enable(final LicenseFeature feature);

    void setOwnerName(final String ownerName);

    void setOwnerEmail(final String ownerEmail);

    void setProductKey(final String productKey);

    void setProductVersion(final String productVersion);

    void setProductName(final String productName);

    boolean hasFeature(final LicenseFeature feature);

    LicenseStatus getCurrentStatus();

    void clearCache();

    void apply(LicenseStatus licenseStatus);

    boolean isActivated();

    void activate(String key, String license) throws LicenseException;

    void refresh();

    String getValue(String key);

    LicenseStatus getStatus();

    void addListener(final ServerHandler listener);

    void removeListener(final ServerHandler listener);

    void reset();
}
