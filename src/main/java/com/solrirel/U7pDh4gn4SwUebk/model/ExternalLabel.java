package com.solrirel.U7pDh4gn4SwUebk.model;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelContext;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.Point;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * <p>
 * Label element with its own position, stored as an offset relative to its layout node.
 * </p>
 * 
 */
public class ExternalLabel extends StyledElement implements ModelContext {

	/**
	 * Value of the x-offset to the layout.
	 */
	private DoubleProperty offsetX = new SimpleDoubleProperty(0.0);

	/**
	 * Value of the y-offset to the layout.
	 */
	private DoubleProperty offsetY = new SimpleDoubleProperty(0.0);

	/**
	 * The layout node this label belongs to.
	 */
	private ModelNode canvas;

	/**
	 * Creates an external label for a given layout.
	 * 
	 * @param layout The layout node of this label.
	 */
	public ExternalLabel(ModelNode layout) {
		// The type starts as NODE_EXTERNAL_LABEL, but the inherited setModelType can still change
		// it.
		super(ModelElementType.NODE_EXTERNAL_LABEL);
		// The layout is stored without a null check.
		this.canvas = layout;
	}

	/**
	 * @return The layout node of this label.
	 * @see #canvas
	 */
	public ModelNode getCanvas() {
		return canvas;
	}

	/**
	 * @return A new instance of the offset vector that represents the distance of this label to the layout.
	 */
	public Point getOffset() {
		// This is a snapshot. Later changes to offsetX or offsetY are not reflected in the
		// returned Point. With no offsets set it is (0.0, 0.0).
		return new Point(offsetX.get(), offsetY.get());
	}

	/**
	 * @return The value of {@link #offsetX}.
	 * @see #offsetX
	 */
	public double getOffsetX() {
		return offsetX.get();
	}

	/**
	 * @return The value of {@link #offsetY}.
	 * @see #offsetY
	 */
	public double getOffsetY() {
		return offsetY.get();
	}

	/**
	 * @return The double property of the offset on the X-axis.
	 */
	public DoubleProperty offsetXProperty() {
		return offsetX;
	}

	/**
	 * @return The double property of the offset on the Y-axis.
	 */
	public DoubleProperty offsetYProperty() {
		return offsetY;
	}

	/**
	 * Changes the value of {@link #offsetX}.
	 * 
	 * @param offsetX New value of {@link #offsetX}.
	 * @see #offsetX
	 */
	public void setOffsetX(double offsetX) {
		this.offsetX.set(offsetX);
	}

	/**
	 * Changes the value of {@link #offsetY}.
	 * 
	 * @param offsetY New value of {@link #offsetY}.
	 * @see #offsetY
	 */
	public void setOffsetY(double offsetY) {
		this.offsetY.set(offsetY);
	}

	/**
	 * <p>
	 * This implementation returns the current instance.
	 * </p>
	 */
	@Override
	public ModelElement getModelElement() {
		// Returning this lets ModelContext callers reach the element without a cast.
		return this;
	}
}
