package com.solrirel.licensing.actions;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;

/**
 * Holds option state as public JavaFX properties so views can bind to them directly. Every flag
 * starts false, and selectedPair and selectedFactors start null.
 */
public class OptionsModel {

	public BooleanProperty flagA = new SimpleBooleanProperty();
	public BooleanProperty flagB = new SimpleBooleanProperty();
	public BooleanProperty flagC = new SimpleBooleanProperty();
	public BooleanProperty flagD = new SimpleBooleanProperty();
	public BooleanProperty flagE = new SimpleBooleanProperty();
	public BooleanProperty flagF = new SimpleBooleanProperty();
	public BooleanProperty flagG = new SimpleBooleanProperty();
	public BooleanProperty flagH = new SimpleBooleanProperty();
	public BooleanProperty flagI = new SimpleBooleanProperty();
	public BooleanProperty flagJ = new SimpleBooleanProperty();
	public BooleanProperty flagK = new SimpleBooleanProperty();
	public BooleanProperty flagL = new SimpleBooleanProperty();
	public BooleanProperty flagM = new SimpleBooleanProperty();
	public BooleanProperty flagN = new SimpleBooleanProperty();
	public BooleanProperty flagO = new SimpleBooleanProperty();
	public BooleanProperty flagP = new SimpleBooleanProperty();
	public BooleanProperty flagQ = new SimpleBooleanProperty();
	public BooleanProperty flagR = new SimpleBooleanProperty();
	public BooleanProperty flagS = new SimpleBooleanProperty();
	public BooleanProperty flagT = new SimpleBooleanProperty();
	public ObjectProperty<ModelNode> selectedPair = new SimpleObjectProperty<>();
	public BooleanProperty flagU = new SimpleBooleanProperty();

	public BooleanProperty flagV = new SimpleBooleanProperty();
	public BooleanProperty flagW = new SimpleBooleanProperty();

	/**
	 * The whole list is one value, so listeners fire only when another list is set; adding or
	 * removing elements inside the current list notifies nobody.
	 */
	public ObjectProperty<List<StyledElement>> selectedFactors = new SimpleObjectProperty<>();
}
