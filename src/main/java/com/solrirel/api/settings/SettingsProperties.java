/*
 * A static helper with no instances that wraps settings getters and setters in JavaFX properties.
 * Each factory reads the current value once, then a change listener forwards every later change to
 * the setter; nothing flows back when the settings object changes by other means, so a fresh
 * property is needed to pick that up.
 */
package com.solrirel.api.settings;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * Properties for the settings panes: each starts with the value the getter reads from a settings
 * object and writes every new value back through the setter, so a control bound to it edits the
 * settings object directly.
 */
public final class SettingsProperties {

	private SettingsProperties() {
	}

	public static <T> ObjectProperty<T> createProperty(Supplier<T> getter, Consumer<T> setter) {
		ObjectProperty<T> property = new SimpleObjectProperty<>(getter.get());
		// Change listeners fire only when the value differs, so setting the same value calls no
		// setter, and the initial read is never written back.
		property.addListener((observable, oldValue, newValue) -> setter.accept(newValue));
		return property;
	}

	public static IntegerProperty createIntProperty(Supplier<Integer> getter, Consumer<Integer> setter) {
		// The getter must not return null here, since the Integer is unboxed into the primitive
		// property; the listener's Number is narrowed back with intValue.
		IntegerProperty property = new SimpleIntegerProperty(getter.get());
		property.addListener((observable, oldValue, newValue) -> setter.accept(newValue.intValue()));
		return property;
	}

	public static DoubleProperty createDoubleProperty(Supplier<Double> getter, Consumer<Double> setter) {
		DoubleProperty property = new SimpleDoubleProperty(getter.get());
		property.addListener((observable, oldValue, newValue) -> setter.accept(newValue.doubleValue()));
		return property;
	}

	public static BooleanProperty createBooleanProperty(Supplier<Boolean> getter, Consumer<Boolean> setter) {
		BooleanProperty property = new SimpleBooleanProperty(getter.get());
		property.addListener((observable, oldValue, newValue) -> setter.accept(newValue));
		return property;
	}

	/**
	 * An observable view of the given set: adding to or removing from it changes the set itself.
	 */
	public static <T> ObservableSet<T> createObservableSet(Set<T> set) {
		// Changes made directly to the given set still happen but reach no listener of this view.
		return FXCollections.observableSet(set);
	}
}
