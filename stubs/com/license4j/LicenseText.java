/*
 * Stand-in for the outside licence library (license4j), which no registry serves here.
 * Only the members the program calls. The stand-in never issues a licence text, so no
 * instance of it is ever made by the stand-in itself.
 */
package com.license4j;

import java.util.Date;

/** The fields of a licence as the licence server hands them out. */
public interface LicenseText {
	String getLicenseValidProductID();

	String getLicenseValidProductVersion();

	String getUserRegisteredTo();

	String getUserEMail();

	String getUserCountry();

	String getLicenseHardwareID();

	String getCustomSignedFeature(String name);

	int getLicenseValidityPeriod();

	int getLicenseQuantity();

	long getLicenseID();

	Date getLicenseExpireDate();

	Date getLicenseMaintenanceExpireDate();
}
