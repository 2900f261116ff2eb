/*
 * Declares what a project-level caller needs: license status and feature checks, approach
 * selection, dirty state, messages and translation, the server connection, and reloading and
 * saving a file, where saveFile may fail with a LicenseException.
 */
package com.solrirel.api.model;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface ProjectAccess {

    LicenseStatus getAlignment(boolean force);

    void showMessage(String msg);

    boolean isDirty();

    boolean isApproachSupported(LicenseFeature feature);

    void setApproach(LicenseFeature interactionApproach);

    OperationResult getServerConnection();

    String translate(String text);

    void reload();

    void saveFile(String path, String content) throws LicenseException;
}
