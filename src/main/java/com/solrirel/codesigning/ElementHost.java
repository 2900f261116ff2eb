package com.solrirel.codesigning;

import com.solrirel.api.server.OperationResult;
import com.solrirel.licensing.LicenseException;
import com.solrirel.license.LicenseFeature;
import com.solrirel.license.LicenseStatus;

/**
 * Contract for a host that creates variables and returns a license status, links license features
 * as parent and children, reports selection and style, gives localized text, and may throw
 * LicenseException when an attribute is set.
 */
interface ElementHost {

	LicenseStatus createVariable(boolean flag);

	void setName(String name);

	boolean isSelected();

	boolean addChild(LicenseFeature featureChild);

	void setParent(LicenseFeature featureParent);

	OperationResult getStyle();

	String getLocalizedText(String name);

	void refresh();

	void setAttribute(String text, String name) throws LicenseException;

}
