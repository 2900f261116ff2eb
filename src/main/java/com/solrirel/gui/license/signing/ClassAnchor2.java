/*
 * Pairs a license holder with a condition and orders such pairs by their text form, the string
 * "license conditional on condition", compared lexicographically.
 */
package com.solrirel.gui.license.signing;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStateHolder;
import com.solrirel.license6.Construct3;

public class ClassAnchor2 implements Comparable<Object> {

	private LicenseStateHolder license;
	private Construct3 condition;

	public ClassAnchor2(LicenseStateHolder license, Construct3 condition) {
		this.license = license;
		this.condition = condition;
	}

	public int compareByText(ClassAnchor2 other) {
		return toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		return license + " conditional on " + condition;
	}

	@Override
	public int compareTo(Object other) {
		// The argument is cast without a check, so comparing with any other type throws
		// ClassCastException; two pairs with equal text compare as 0.
		return compareByText((ClassAnchor2) other);
	}

}
