/*
 * Has no instances and no state: pickRandom forwards each call to LicenseManagerHolder.get, so
 * callers see whatever registry is registered at that moment.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import com.solrirel.license.RecordRegistry;
import com.solrirel.licensing7.LicenseManagerHolder;

/**
 * The program's access to the licence registry.
 */
public final class RandomServiceProvider {

	private RandomServiceProvider() {
	}

	/**
	 * The registry registered with LicenseManagerHolder, or null before one has registered.
	 */
	public static RecordRegistry pickRandom() {
		return LicenseManagerHolder.get();
	}
}
