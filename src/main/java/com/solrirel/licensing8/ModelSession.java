/*
 * Package-private session contract: createRootElement returns a LicenseStatus, canExecute and
 * execute take a LicenseFeature, and only executeWithArgs declares the checked LicenseException.
 */
package com.solrirel.licensing8;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface ModelSession {

	LicenseStatus createRootElement(boolean synchronous) ;

	void setName(String name);

	boolean isValid();

	boolean canExecute(LicenseFeature command) ;

	void execute(LicenseFeature command) ;

	OperationResult getHelper();

	String translate(String label) ;

	void refresh();

	void executeWithArgs(String with, String commands) throws LicenseException;

}
