/*
 * A ConnectionRule that never offers anything: getAvailability reports NOT_POSSIBLE for any
 * clicked element, and createElement returns null without touching the model.
 */
package com.solrirel.licensing8;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;

import javafx.geometry.Point2D;

public class EmptyStep implements ConnectionRule {

	@Override
	public ToggleAction createElement(ModelDocument model, ModelElement modelElement, Point2D position, String name) {
		return null;
	}

	@Override
	public ConnectionRule.StepAvailability getAvailability(ModelElement clickedElement) {
		return StepAvailability.NOT_POSSIBLE;
	}
}
