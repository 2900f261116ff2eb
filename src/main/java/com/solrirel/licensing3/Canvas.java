/*
 * Holds one editable term of a data group as JavaFX properties that the editing controls can bind
 * to. The of factory loads a stored FactorTerm into a new row. The values stay as the strings the
 * user typed.
 */
package com.solrirel.licensing3;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import com.solrirel.api.settings.ComparisonOperator;
import com.solrirel.api.settings.FactorTerm;

/**
 * One term of a data group while it is edited: the indicator, the operator and the one or two
 * values as typed.
 */
final class Canvas {

	final StringProperty name = new SimpleStringProperty();
	final ObjectProperty<ComparisonOperator> operator = new SimpleObjectProperty<>();
	final StringProperty leftTerm = new SimpleStringProperty();
	final StringProperty rightTerm = new SimpleStringProperty();

	/** A row holding a stored term. */
	static Canvas of(FactorTerm term) {
		// Each field is copied as stored; the values are not parsed or checked here.
		Canvas canvas = new Canvas();
		canvas.name.set(term.getName());
		canvas.operator.set(term.getOperator());
		canvas.leftTerm.set(term.getLeftTerm());
		canvas.rightTerm.set(term.getRightTerm());
		return canvas;
	}
}
