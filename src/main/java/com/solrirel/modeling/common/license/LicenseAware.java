package com.solrirel.modeling.common.license;

/**
 * Something that follows whether the model editor it belongs to is the active view, e.g. to
 * refresh its state from the model when the editor comes to the front.
 */
public interface LicenseAware {

	/**
	 * @param active <code>true</code> when the editor became active, <code>false</code> when it
	 *            was left.
	 */
	void refreshOnActivate(boolean active);
}
