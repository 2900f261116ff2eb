/*
 * An immutable pair of flags for an activation. Both flags are fixed in the constructor and are
 * exposed only through getters.
 */
package com.solrirel.license.role;

/**
 * The activation record the licence service keeps for a key: whether the activation is active and
 * whether the licence never expires.
 */
public final class ModelType {

	private final boolean active;
	private final boolean perpetual;

	public ModelType(boolean active, boolean perpetual) {
		this.active = active;
		this.perpetual = perpetual;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPerpetual() {
		return perpetual;
	}
}
