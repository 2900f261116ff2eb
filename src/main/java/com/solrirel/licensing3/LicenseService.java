package com.solrirel.licensing3;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.ApiException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface LicenseService {

	LicenseStatus openSession(boolean connect);

	void storeToken(String token);

	boolean isActive();

	boolean isAllowed(LicenseFeature features);

	void setCategory(final LicenseFeature features);

	OperationResult getConfig();

	String transform(String toTransform);

	void close();

	void sendMessage(String message, String language) throws ApiException;

}
