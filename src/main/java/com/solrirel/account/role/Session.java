package com.solrirel.account.role;

import com.solrirel.account.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.api.server.OperationResult;

interface Session {

	LicenseStatus open(boolean trial);

	void report(String key);

	boolean isReady();

	boolean isAllowed(LicenseFeature feature);

	void register(LicenseFeature capability);

	OperationResult getResult();

	String transform(String content);

	void close();

	void register(String key, String value) throws LicenseException;

}
