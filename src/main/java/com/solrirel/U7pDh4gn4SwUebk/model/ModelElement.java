package com.solrirel.U7pDh4gn4SwUebk.model;

import java.util.Arrays;
import java.util.Collection;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * <p>
 * Abstract superclass for all model elements.
 * </p>
 * 
 */
public abstract class ModelElement {

	/**
	 * Label offset pair.
	 */
	public static class LabelOffset {

		/**
		 * Label of the text to be displayed at the given position.
		 */
		private LocalizedMessage label;

		/**
		 * Offset value.
		 */
		private Double value;

		/**
		 * Creates a new label offset with initial values.
		 * 
		 * @param label Label of the text to be displayed at the given position.
		 * @param evt Offset value.
		 */
		public LabelOffset(LocalizedMessage label, Double evt) {
			// The offset is boxed and may be null.
			this.label = label;
			this.value = evt;
		}

		/**
		 * @return The label of this entry.
		 */
		public LocalizedMessage getLabel() {
			return label;
		}

		/**
		 * @return The offset value.
		 */
		public Double getValue() {
			return value;
		}
	}

	/**
	 * The model type of the element, expressed as an enumeration value.
	 */
	private SimpleObjectProperty<ModelElementType> modelType = new SimpleObjectProperty<>();

	/**
	 * Indicates whether the model element is visible.
	 */
	private BooleanProperty visible = new SimpleBooleanProperty(true);

	/**
	 * Collected list of labels to be displayed for this element.
	 */
	private ObservableList<LocalizedMessage> labels =
			FXCollections.observableArrayList();

	/**
	 * This list is kept separately from labels, and entries are not linked to them. clearLabels
	 * empties both.
	 */
	private ObservableList<LabelOffset> labelOffsets =
			FXCollections.observableArrayList();

	/**
	 * Reference to the parent model document.
	 * 
	 * @see #setParent(ModelDocument)
	 */
	private ModelDocument parent;

	/**
	 * Creates a new model element with a given model type.
	 * 
	 * @param modelType The resulting model type of the element.
	 */
	public ModelElement(ModelElementType modelType) {
		// This check runs only with assertions enabled. Otherwise a null type is stored, and
		// setModelType accepts null later as well.
		assert (modelType != null);
		this.modelType.set(modelType);
	}

	/**
	 * Adds a new label declaration entry to this element.
	 * 
	 * @param pLabel The label declaration to append.
	 */
	public final void addLabel(LocalizedMessage pLabel) {
		labels.add(pLabel);
	}

	/**
	 * This behaves exactly like addLabel and appends to the same labels list.
	 */
	public final void addTrackedLabel(LocalizedMessage pTrackedItem) {
		labels.add(pTrackedItem);
	}

	/**
	 * This is not final, unlike addLabel, so subclasses may override it.
	 */
	public void addLabelOffset(LocalizedMessage pLabel, Double value) {
		labelOffsets.add(new LabelOffset(pLabel, value));
	}

	/**
	 * The two lists are cleared one after the other, so each clear notifies its own listeners.
	 */
	public void clearLabels() {
		labelOffsets.clear();
		labels.clear();
	}

	/**
	 * @return The list of labels of this element.
	 */
	public ObservableList<LocalizedMessage> getLabels() {
		// This returns the live observable list. Changes made through it alter this element and
		// notify listeners.
		return labels;
	}

	/**
	 * @return The type of this model element as enumeration value.
	 * @see #modelType
	 */
	public ModelElementType getModelType() {
		return modelType.get();
	}

	/**
	 * @return The model type property of this element.
	 */
	public SimpleObjectProperty<ModelElementType> modelTypeProperty() {
		return modelType;
	}

	/**
	 * @return The parent model document.
	 */
	public ModelDocument getParent() {
		return parent;
	}

	/**
	 * @return The list of all label offsets as {@linkplain LabelOffset} instances.
	 */
	public ObservableList<LabelOffset> getLabelOffsets() {
		return labelOffsets;
	}

	/**
	 * Compares multiple model types against this element's model type.
	 * 
	 * @param pTypes The container with the model types to be matched.
	 * @return <code>true</code> -- If at least one of the defined model types is equal to this element's model type.
	 */
	public boolean matchesModelType(Collection<ModelElementType> pTypes) {
		// This returns false for an empty collection. A null entry in pTypes throws
		// NullPointerException. A null model type simply fails to match.
		return pTypes.stream()
				.anyMatch((ModelElementType mt) -> mt.equals(modelType.get()));
	}

	/**
	 * Compares multiple model types against this element's model type.
	 * 
	 * @param pTypes The container with the model types to be matched.
	 * @return <code>true</code> -- If at least one of the defined model types is equal to this element's model type.
	 */
	public boolean matchesModelType(ModelElementType... pTypes) {
		// With no arguments this returns false. A null array or a null element throws
		// NullPointerException.
		return Arrays.stream(pTypes)
				.anyMatch((ModelElementType mt) -> mt.equals(modelType.get()));
	}

	/**
	 * @return Value of {@link #visible}.
	 * @see #visible
	 */
	public boolean isVisible() {
		return visible.get();
	}

	/**
	 * Changes the value of {@link #modelType}.
	 * 
	 * @param pModelType New value of {@link #modelType}.
	 * @see #modelType
	 */
	public void setModelType(ModelElementType pModelType) {
		modelType.set(pModelType);
	}

	/**
	 * Sets the parent {@link ModelDocument} reference.
	 * 
	 * @param pParent New value of {@link #parent}.
	 */
	public void setParent(ModelDocument pParent) {
		// Only the reference is stored; nothing is registered on the document side.
		parent = pParent;
	}

	/**
	 * Changes the value of {@link #visible}.
	 * 
	 * @param pVisible New value of {@link #visible}.
	 * @see #visible
	 */
	public void setVisible(boolean pVisible) {
		visible.set(pVisible);
	}

	/**
	 * @return The property object which represents the visibility of this element.
	 */
	public BooleanProperty visibleProperty() {
		return visible;
	}
}
