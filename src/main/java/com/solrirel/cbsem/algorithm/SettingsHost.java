/*
 * Declares the operations a host offers for license status, features, server results, translation,
 * properties and messages, with no behaviour defined here.
 */
package com.solrirel.cbsem.algorithm;

import com.solrirel.api.server.OperationResult;
import com.solrirel.license.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

interface SettingsHost
{

	LicenseStatus loadModel(boolean forCalculation);

	boolean isConnected();

	boolean isApplicable(LicenseFeature feature);

	void applySettings(LicenseFeature feature);

	OperationResult getServer();

	String translate(String text);

	void refresh();

	/**
	 * Implementations may reject a property with the checked LicenseException, which callers must
	 * handle.
	 */
	void setProperty(String key, String value) throws LicenseException;

	void showMessage(String string);

}
