package com.solrirel.license6;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * A latent variable of a model being estimated that writes its results back to the node it
 * stands for (when it has one) and may carry an error term.
 */
public interface ConstructBase {

	/** The drawn node, or null for a construct the calculation made up. */
	ModelNode getNode();

	void setComment(String comment);

	/** Stores a result value (such as an R²) on the node. */
	void addLabelOffset(LocalizedMessage label, Double offset);

	boolean isMetric();

	/** The construct's error term, or null when it has none. */
	UserRating getErrorTerm();
}
