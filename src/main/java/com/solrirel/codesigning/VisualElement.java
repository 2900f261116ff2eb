package com.solrirel.codesigning;

import com.solrirel.api.model.ModelElementType;

/**
 * Superclass for all elements placed on the layout canvas of a SolriRel report.
 *
 * @see PostItNote
 */
 abstract class VisualElement {
	/**
	 * ElementReader keeps its own private copies of the visible, x, y, width and height keys, so a
	 * value changed here must also change there.
	 */
	public static final String VISIBLE_KEY = "visible";
	public static final String LOCATION_KEY = "location";
	public static final String SIZE_KEY = "size";
	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String X_KEY = "x";
	public static final String Y_KEY = "y";

	private int locationX;
	private int locationY;
	private int width;
	private int height;
	private boolean visible;
	private ModelElementType type;
	private String backgroundColor;
	private String innerTextColor;
	private String outerTextColor;
	private String borderColor;
	/**
	 * Boxed so these can hold null. The constructor never sets them, so they stay null until their
	 * setter is called.
	 */
	private Integer borderWidth;
	private Integer fontSize;
	private Boolean fontBold;
	private Boolean fontItalic;
	/**
	 * Package-private constructor for subclasses. New elements are visible, located at (0, 0) and
	 * 100 x 100 pixels in size.
	 */
	VisualElement(ModelElementType _elementType) {
		// When an element is read from XML, ElementReader overwrites these defaults with its own
		// 75 x 25 size whenever the attributes are missing.
		type = _elementType;
		visible = true;
		locationX = 0;
		locationY = 0;
		width = 100;
		height = 100;
	}

	/**
	 * Returns the type for this element.
	 */
	public final ModelElementType getType() {
		return type;
	}

	/**
	 * Returns the model type this element stands for in the diagram.
	 */
	public abstract ModelElementType getModelType();

	/**
	 * Returns the width in pixels for this element.
	 *
	 * @see #getHeight()
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * Sets the width (in pixels) for this element.
	 *
	 * @see #setHeight(int)
	 */
	public final void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Returns the height in pixels for this element.
	 *
	 * @see #getWidth()
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * Sets the height (in pixels) for this element.
	 *
	 * @see #setWidth(int)
	 */
	public final void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Returns the x coordinate for the location of this element, in pixels.
	 *
	 * @see #getLocationY()
	 */
	public final int getLocationX() {
		return locationX;
	}

	/** Convenience method for an x-location given as a double. The value is truncated and then passed to {@link #setLocationX(int)}. */
	public final void setLocationX(double locationX) {
		// The int cast truncates toward zero: 12.9 becomes 12 and -0.7 becomes 0. NaN becomes 0,
		// and values outside the int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
		setLocationX((int) locationX);
	}

	/**
	 * Sets the x location (in pixels) for this element.
	 *
	 * @see #setLocationY(int)
	 */
	public final void setLocationX(int locationX) {
		this.locationX = locationX;
	}

	/**
	 * Returns the y coordinate for the location of this element, in pixels.
	 *
	 * @see #getLocationX()
	 */
	public final int getLocationY() {
		return locationY;
	}

	/** Convenience method for a y-location given as a double. The value is truncated and then passed to {@link #setLocationY(int)}. */
	public final void setLocationY(double locationY) {
		setLocationY((int) locationY);
	}

	/**
	 * Sets the y location (in pixels) for this element.
	 *
	 * @see #setLocationX(int)
	 */
	public final void setLocationY(int locationY) {
		this.locationY = locationY;
	}

	/**
	 * Indicates whether or not this visual element is visible in the report.
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Sets the size for this element, in pixels
	 */
	public final void setSize(int width, int height) {
		// No check is made, so zero or negative sizes are stored as given.
		this.width = width;
		this.height = height;
	}

	/**
	 * Sets whether or not this visual element is visible in the report.
	 * <p>
	 * All visual elements are visible by default.
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Convenience method for x- and y-locations given as doubles. Values are truncated and then passed to {@link #setLocation(int, int)}. */
	public void setLocation(double x, double y) {
		// Both values are truncated the same way as in setLocationX(double).
		setLocation((int) x, (int) y);
	}

	/** Sets the x- and y-location of this element at once. */
	public void setLocation(int x, int y) {
		// Unlike setLocationX and setLocationY, this method is not final. Those setters write the
		// fields directly, so an override here is not reached through them.
		this.locationX = x;
		this.locationY = y;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getInnerTextColor() {
		return innerTextColor;
	}

	public String getOuterTextColor() {
		return outerTextColor;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public Integer getBorderWidth() {
		return borderWidth;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	/**
	 * The type is mutable even though getType is final. Subclasses' getModelType return a constant
	 * and ignore this field.
	 */
	public void setType(ModelElementType type) {
		this.type = type;
	}

	public Boolean getFontBold() {
		return fontBold;
	}

	public Boolean getFontItalic() {
		return fontItalic;
	}

	public void setFontItalic(Boolean fontItalic) {
		this.fontItalic = fontItalic;
	}

	public void setFontBold(Boolean fontBold) {
		this.fontBold = fontBold;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setInnerTextColor(String innerTextColor) {
		this.innerTextColor = innerTextColor;
	}

	public void setOuterTextColor(String outerTextColor) {
		this.outerTextColor = outerTextColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWidth(Integer borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}
}
