/*
 * Pairs a value with a selected flag, both held as JavaFX properties, so list cells and listeners
 * can bind to them and react when selection changes.
 */
package com.solrirel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SelectableItem<T> {

	private final ObjectProperty<T> value = new SimpleObjectProperty<>();

	public SelectableItem(T value, boolean selected) {
		setValue(value);
		setSelected(selected);
	}

	public final ObjectProperty<T> valueProperty() {
		return value;
	}

	public final T getValue() {
		return valueProperty().get();
	}

	public final void setValue(T value) {
		valueProperty().set(value);
	}

	/**
	 * Field initializers run before the constructor body, so the constructor's setSelected call
	 * finds this property already created.
	 */
	private final BooleanProperty selectedProperty = new SimpleBooleanProperty();

	public final BooleanProperty selectedProperty() {
		return this.selectedProperty;
	}

	public final boolean isSelected() {
		return this.selectedProperty().get();
	}

	public final void setSelected(final boolean selected) {
		this.selectedProperty().set(selected);
	}

	@Override
	public String toString() {
		// Delegates to the value's own toString, so the value's text is what a list cell shows.
		return this.getValue().toString();
	}

}
