/*
 * Contract for items that provide a localized name for display.
 */
package com.solrirel.integrity5;

public interface DisplayNamed {
	String getDisplayName();
}
