package com.solrirel.codesigning;

import com.solrirel.api.model.ModelElementType;

/**
 * Visual element for showing a note similar to a sticky note. The note has a header and a body text.
 */
 final class PostItNote extends VisualElement {

	public static final String HEADER_TEXT_KEY = "headerText";
	public static final String BODY_TEXT_KEY = "bodyText";

	/**
	 * These are kept apart from the inherited text field. Setting one does not touch the other.
	 */
	private String headerText;
	private String bodyText;

	/**
	 * The header and body are null until set.
	 */
	PostItNote() {
		super(com.solrirel.api.model.ModelElementType.POSTIT);
	}

	/**
	 * Returns the body text of this post-it note.
	 *
	 * @see #setBodyText(String)
	 */
	public String getBodyText() {
		return bodyText;
	}

	/**
	 * Returns the header text of this post-it note.
	 *
	 * @see #setHeaderText(String)
	 */
	public String getHeaderText() {
		return headerText;
	}

	/**
	 * Sets the body text of this post-it note to the given value.
	 *
	 * @see #setHeaderText(String)
	 */
	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	/**
	 * Sets the header text of this post-it note to the given value.
	 *
	 * @see #setBodyText(String)
	 */
	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	/**
	 * This returns POSTIT even if setType has changed the stored type.
	 */
	public ModelElementType getModelType() {
		return com.solrirel.api.model.ModelElementType.POSTIT;
	}

	public int compareTo(Object obj) {
		return 0;
	}
}
