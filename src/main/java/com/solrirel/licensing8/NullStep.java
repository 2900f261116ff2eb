/*
 * An inert ConnectionRule: whatever the click target, getAvailability answers NOT_POSSIBLE, and
 * createElement ignores all its arguments and yields null instead of an action.
 */
package com.solrirel.licensing8;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;

import javafx.geometry.Point2D;

public class NullStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {
		return null;
	}

	@Override
	public ConnectionRule.StepAvailability getAvailability(ModelElement clickedElement) {
		return StepAvailability.NOT_POSSIBLE;
	}
}
