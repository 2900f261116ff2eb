/*
 * Declares what an estimated model needs from a construct: its id, given reliability, weighting
 * mode, whether it is formative, and the copula, quadratic effect and moderators it may have been
 * made for, each of them nullable. Only hiding and the error term have defaults, so an
 * implementation must answer every other question itself.
 */
package com.solrirel.license6;

import java.util.Set;
import java.util.UUID;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.license.client.Model;
import com.solrirel.license.client.VerificationContext;

/**
 * A construct (latent variable) of a model being estimated. Constructs sort by caption.
 */
public interface Construct3 extends Model, Comparable<Construct3> {

	UUID getId();

	/** Reliability given for the construct, or null. */
	Double getReliability();

	/** How the outer weights of the construct are estimated (mode A, mode B, ...). */
	AlgorithmMode getMeasurementModelWeightingMode();

	/** True for a construct made by the algorithm from others (interaction, copula) and weighted formatively. */
	boolean isFormative();

	/** The Gaussian copula the construct was made for, or null. */
	VerificationContext getIndicatorModel();

	/** The quadratic effect the construct was made for, or null. */
	Hierarchy getConstructType();

	/** The moderators of the construct, or null. */
	Set<Group2> getIndicators();

	/** True for a construct left out of the results shown. */
	default boolean isHidden() {
		return false;
	}

	@Override
	default int compareTo(Construct3 other) {
		// Ordering is by caption alone, so two constructs with equal captions compare as 0 even
		// when their ids differ.
		return getCaption().compareTo(other.getCaption());
	}

	/** The error term (disturbance) of the construct, or null when it has none. */
	default UserRating getErrorTerm() {
		return null;
	}
}
