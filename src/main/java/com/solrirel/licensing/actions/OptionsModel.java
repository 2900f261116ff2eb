/*
 * Holds observable options as public JavaFX properties that other code reads, writes or binds
 * directly: text styling, which kinds of elements are selected, and which editing actions are
 * enabled.
 */
package com.solrirel.licensing.actions;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;

public class OptionsModel {

	/**
	 * Every boolean property here starts false until some code sets it.
	 */
	public BooleanProperty bold = new SimpleBooleanProperty();
	public BooleanProperty italic = new SimpleBooleanProperty();
	public BooleanProperty underline = new SimpleBooleanProperty();
	public BooleanProperty nodesSelected = new SimpleBooleanProperty();
	public BooleanProperty boxesSelected = new SimpleBooleanProperty();
	public BooleanProperty connectionsSelected = new SimpleBooleanProperty();
	public BooleanProperty textDisabled = new SimpleBooleanProperty();
	public BooleanProperty indicatorsAvailable = new SimpleBooleanProperty();
	public BooleanProperty alignmentAvailable = new SimpleBooleanProperty();
	public BooleanProperty canDelete = new SimpleBooleanProperty();
	public BooleanProperty editSettingsEnabled = new SimpleBooleanProperty();
	public BooleanProperty canMatchWidth = new SimpleBooleanProperty();
	public BooleanProperty connectorEditingEnabled = new SimpleBooleanProperty();
	public BooleanProperty propertyEditingDisabled = new SimpleBooleanProperty();
	public BooleanProperty flagO = new SimpleBooleanProperty();
	public BooleanProperty borderWidthEnabled = new SimpleBooleanProperty();
	public BooleanProperty flagQ = new SimpleBooleanProperty();
	public BooleanProperty flagR = new SimpleBooleanProperty();
	public BooleanProperty flagS = new SimpleBooleanProperty();
	public BooleanProperty flagT = new SimpleBooleanProperty();
	/**
	 * Holds a single ModelNode and is null until set.
	 */
	public ObjectProperty<ModelNode> selectedPair = new SimpleObjectProperty<>();
	public BooleanProperty flagU = new SimpleBooleanProperty();

	public BooleanProperty flagV = new SimpleBooleanProperty();
	public BooleanProperty routingStyleEnabled = new SimpleBooleanProperty();

	/**
	 * The whole list sits in one ObjectProperty, so listeners fire only when a different list
	 * reference is set, not when the current list's contents change.
	 */
	public ObjectProperty<List<StyledElement>> selectedFactors = new SimpleObjectProperty<>();
}
