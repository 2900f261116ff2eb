package com.solrirel;

import com.solrirel.api.server.ServerClient;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface ServerConnection {
	LicenseStatus fetchStatus(boolean containsNonReturnableInformation);

	void sendMessage(String message);

	boolean isConnected();

	boolean accepts(LicenseFeature feature);

	void addListener(LicenseFeature guiFeature);

	ServerClient getServerClient();

	String transform(String message);

	void disconnect();

	void register(String userName, String password) throws LicenseException;

}
