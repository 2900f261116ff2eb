package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.LicenseException;

interface LicenseConnection {
	LicenseStatus openSession(boolean isMaster);

	void setStatus(String otherProcessName);

	boolean isConnected();

	boolean addLink(LicenseFeature slave);

	void removeLink(LicenseFeature slave);

	OperationResult getServer();

	String translate(String s);

	void disconnect() ;

	void bindAlias(String name, String value) throws LicenseException ;
}
