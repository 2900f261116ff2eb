/*
 * Immutable holder of one compared row: the matching constructs of two models and their indicator
 * lists. The lists are kept by reference as passed in, not copied.
 */
package com.solrirel.licensing.ui;

import java.util.List;

import com.solrirel.license6.Construct2;
import com.solrirel.license6.Construct3;

/**
 * A construct of the base model and the construct of the same name in the alternative model,
 * with the indicators of each, as {@link ModelComparisonAlgorithm} compares them.
 */
class ModelPair {

	private final Construct3 firstConstruct;
	private final Construct3 secondConstruct;
	/**
	 * Indicators of the base model's construct, in the order the caller supplied.
	 */
	private final List<Construct2> firstIndicators;
	private final List<Construct2> secondIndicators;

	ModelPair(Construct3 firstConstruct, Construct3 secondConstruct, List<Construct2> firstIndicators,
			List<Construct2> secondIndicators) {
		this.firstConstruct = firstConstruct;
		this.secondConstruct = secondConstruct;
		this.firstIndicators = firstIndicators;
		this.secondIndicators = secondIndicators;
	}

	/** The row caption: the name both constructs share. */
	String getCaption() {
		// Only the first construct is asked for the caption; the pairing by name makes the second
		// one's caption the same.
		return firstConstruct.getCaption();
	}

	Construct3 getFirstConstruct() {
		return firstConstruct;
	}

	Construct3 getSecondConstruct() {
		return secondConstruct;
	}

	List<Construct2> getFirstIndicators() {
		return firstIndicators;
	}

	List<Construct2> getSecondIndicators() {
		return secondIndicators;
	}
}
