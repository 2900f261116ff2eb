/*
 * Shows an ElementLabel as a single centred Label, bound to the control's value text and to a
 * style built from the control's box style and font style. Because of the bindings, changes to the
 * control appear without rebuilding the skin.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;

/**
 * Draws the label of a connection (its constraint, start value or own text) in a box.
 */
public class ElementLabelSkin extends SkinBase<ElementLabel> {

	public ElementLabelSkin(ElementLabel control) {
		super(control);
		// the mouse goes on to the canvas, whose tools select, move, connect and delete the element
		consumeMouseEvents(false);
		Label text = new Label();
		text.textProperty().bind(control.valueTextProperty());
		// The two styles are joined with a semicolon so they form one inline style, for example
		// "-fx-background-color: white;-fx-font-size: 12".
		text.styleProperty().bind(Bindings.concat(control.boxStyleProperty(), ";", control.fontStyleProperty()));
		text.setAlignment(Pos.CENTER);
		// An unbounded maximum size lets the label grow to the whole area the skin gives it, so
		// the text is centred in the full box rather than in its own preferred size.
		text.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		getChildren().add(text);
	}
}
