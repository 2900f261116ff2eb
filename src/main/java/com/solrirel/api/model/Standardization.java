/*
 * Maps each factor treatment to a fixed long id, found again by a linear scan in fromId; getId
 * gives the id to write back.
 */
package com.solrirel.api.model;

/**
 * How the factors of an interaction term are treated before they are multiplied (the factor
 * treatment of moderating and quadratic effects). The ids are the ones stored in model files.
 */
public enum Standardization {

	MEAN_CENTERED(1),
	STANDARDIZED(2),
	UNSTANDARDIZED(3);

	private final long id;

	Standardization(long id) {
		this.id = id;
	}

	/** The treatment stored under the given id, or null for an unknown id. */
	public static Standardization fromId(long id) {
		for (Standardization treatment : values()) {
			if (treatment.id == id) {
				return treatment;
			}
		}
		// For example fromId(0) or fromId(4) lands here, so callers must handle null.
		return null;
	}

	public long getId() {
		return id;
	}
}
