/*
 * A single static slot: register overwrites it and get reads it.
 */
package com.solrirel.licensing7;

import com.solrirel.license.RecordRegistry;

/**
 * Keeps the registry the program asks about licences: the licence manager registers itself once
 * its licence state is loaded.
 */
public final class LicenseManagerHolder {

    /**
     * volatile, so a registry set on one thread is seen by get on any other. A later register call
     * replaces the earlier registry.
     */
    private static volatile RecordRegistry registry;

    private LicenseManagerHolder() {
    }

    public static void register(RecordRegistry licenseManager) {
        registry = licenseManager;
    }

    /**
     * The registered registry, or null before any has registered.
     */
    public static RecordRegistry get() {
        return registry;
    }
}
