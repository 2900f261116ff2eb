/*
 * Chooses one-tailed or two-tailed testing for the legacy tetrad settings.
 */
package com.solrirel.api.legacy.settings.ctapls;

import com.solrirel.Settings;

@Deprecated
public enum TailType implements Settings 
{	
	ONE_TAILED,
	TWO_TAILED	
}
