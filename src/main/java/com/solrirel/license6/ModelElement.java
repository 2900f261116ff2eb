/*
 * Declares the link from a model element to its drawn node: the node's id, result labels and notes
 * shown on it, and whether the element is metric.
 */
package com.solrirel.license6;

import java.util.UUID;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * An element of a model being estimated that stands for a node of the drawn model: results are
 * shown beside the node, and notes written on it.
 */
public interface ModelElement {

	/** The id of the node the element stands for. */
	UUID getId();

	/** Shows a result value beside the node, under the given label. */
	void addLabelOffset(LocalizedMessage label, Double value);

	boolean isMetric();

	/** Writes a note on the node. */
	void setComment(String comment);
}
