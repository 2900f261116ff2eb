/*
 * Equality, hashing and ordering of the labels all rest on getName, so a subclass only has to
 * supply the name.
 */
package com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing;

/**
 * Base of the named result labels (such as {@link Link}): two labels are equal when they are of
 * the same class and have the same name, and they sort by name.
 */
public abstract class LicenseStateHolder implements Comparable<LicenseStateHolder> {

	protected abstract String getName();

	@Override
	public int compareTo(LicenseStateHolder other) {
		return getName().compareTo(other.getName());
	}

	@Override
	public boolean equals(Object other) {
		// The class must match exactly: a subclass instance never equals a parent instance with
		// the same name, while compareTo looks at names only.
		return other != null && other.getClass() == getClass()
				&& getName().equals(((LicenseStateHolder) other).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
