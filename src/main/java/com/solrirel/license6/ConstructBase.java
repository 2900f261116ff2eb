package com.solrirel.license6;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * A latent variable of a model being estimated that writes its results back to the node it
 * stands for (when it has one) and may carry an error term.
 */
public interface ConstructBase extends ModelElement {

	/** The drawn node, or null for a construct the calculation made up. */
	ModelNode getNode();

	/** The construct's error term, or null when it has none. */
	UserRating getErrorTerm();
}
