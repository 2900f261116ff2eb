package com.solrirel.licensing;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface HostBridge {
    public LicenseStatus createPanel(boolean read);
    public void showMessage(String message);
    public boolean isReady();
    public boolean checkPermission(LicenseFeature feature);
    public void registerHandler(LicenseFeature feature);
    public OperationResult getApiServer();
    public String translate(String text);
    public void refresh();
    public void setProperty(String key, String value) throws LicenseException;
}
