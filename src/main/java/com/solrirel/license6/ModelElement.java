package com.solrirel.license6;

import java.util.UUID;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * An element of a model being estimated that stands for a node of the drawn model and takes
 * result values back onto it.
 */
public interface ModelElement {

	UUID getId();

	/** The model node, or null for an element made by an algorithm. */
	ModelNode getNode();

	void setComment(String comment);

	/** Shows a result value (such as an R²) next to the model node. */
	void addLabelOffset(LocalizedMessage label, Double value);

	boolean isMetric();
}
