package com.solrirel.licensing7;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.ProviderException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface ProjectHost {
    LicenseStatus loadModelConfig(boolean resultsLoading);

    void showMessage(String legacyKey);

    boolean isValid();

    boolean isModelEnabled(LicenseFeature smaConfig);

    void setModelType(LicenseFeature smaConfig);

    OperationResult getServerApi();

    String translate(String message);

    void reset();

    void setOption(String option, String value) throws ProviderException;
}
