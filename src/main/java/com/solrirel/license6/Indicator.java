/*
 * Declares what reports and algorithms need from an indicator beyond Construct2: a second caption
 * line, two visibility flags, the drawn node it stands for, storage for result values and its own
 * error term, each of which may be absent.
 */
package com.solrirel.license6;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * An indicator made up by the calculation (product, copula or higher-order indicators) rather
 * than drawn in the model: it may have no node, and it keeps its own error term.
 */
public interface Indicator extends Construct2 {

	/** Second line shown under the caption, or null. */
	String getSubtitle();

	void setSubtitle(String subtitle);

	boolean isHidden();

	boolean isVisible();

	/** The drawn node the indicator stands for, or null. */
	ModelNode getSource();

	/** Stores a result value (such as a loading) for the indicator. */
	void setValueAt(LocalizedMessage message, Double value);

	/** The indicator's error term, or null when it has none. */
	UserRating getErrorTerm();
}
