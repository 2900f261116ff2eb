/*
 * Package-private contract for a model host: creating a license link, naming and readiness,
 * tracking license features, fetching the server session, resolving names, clearing a cache, and
 * registering aliases, which may throw LicenseException.
 */
package com.solrirel.U7pDh4gn4SwUebk.model;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license4.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license4.LicenseLink;

interface ModelHost {
    LicenseLink createLink(final boolean clean);

    void setDisplayName(final String displayName);

    boolean isReady();

    boolean containsElement(final LicenseFeature feature);

    void addElement(final LicenseFeature feature);

    OperationResult getServerSession();

    String resolveName(final String name);

    void clearCache();

    void registerAlias(final String source, final String target) throws LicenseException;
}
