/*
 * Names the confidence interval methods a legacy bootstrapping process can select.
 */
package com.solrirel.api.legacy.settings.bootstrappingProcess;

import com.solrirel.Settings;

@Deprecated
public enum ConfidenceIntervalMethod implements Settings 
{	
	PERCENTILE_BC,
	STUDENT_T,
	PERCENTILE_BCA,
	
}
