/*
 * Declares what reports and algorithms need from an error term: its id, result values and a
 * caption written to its model node, and whether it is metric; the node is absent for error terms
 * an algorithm creates.
 */
package com.solrirel.license6;

import java.util.UUID;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * An error term of a model being estimated, as the algorithms and reports see it.
 */
public interface UserInfo {

	UUID getId();

	/** Stores a result value (such as an error variance) on the model node, if there is one. */
	void setParameterValue(LocalizedMessage key, Double value);

	/** The model node the error term stands for, or null for one made by an algorithm. */
	ModelNode getVariable();

	boolean isMetric();

	/** Sets the comment shown for the error term on its model node. */
	void setCaption(String caption);
}
