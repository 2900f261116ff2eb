/*
 * Declares what an indicator of a model being estimated exposes: its data column name, its model
 * and ModelNode, its scale kind and caption, and a setter that stores result values on the node.
 */
package com.solrirel.variables;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.license6.Construct2;
import com.solrirel.license6.UserRating;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * An indicator of a model being estimated that stands for a node of the drawn model.
 */
public interface ModelItem extends Construct2 {

	/** Stores a result value (such as a loading) on the model node. */
	void setValue(LocalizedMessage key, Double value);

	/** The name of the data column the indicator reads. */
	String getManifestName();

	UserRating getModel();

	ModelNode getVariable();

	/**
	 * A supertype also declares this method.
	 */
	@Override
	ScaleType getScaleType();

	boolean isDefaultScale();

	boolean isCustomScale();

	void setCaption(String caption);
}
