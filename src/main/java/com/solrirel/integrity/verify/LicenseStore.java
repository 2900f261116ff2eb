/*
 * Gives an image its markdown reference. The id defaults to the file name and the snippet wraps
 * it, so an image named note.png yields ![](image:note.png).
 */
package com.solrirel.integrity.verify;

import java.util.List;

/**
 * An image that hangs off an {@link Attachment} (a post-it picture of a model), referenced from
 * markdown as <code>![](image:id)</code>.
 */
public interface LicenseStore extends SecretStore {

	/**
	 * Interface fields are implicitly public, static and final, so this is one shared,
	 * unmodifiable list.
	 */
	List<String> supportedImageExtensions = List.of("png", "jpg", "jpeg", "gif", "bmp");

	/** The id the markdown names the image by: its file name. */
	default String getId() {
		return getName();
	}

	/** The markdown that shows the image. */
	default String getSnippetText() {
		return "![](image:" + getId() + ")";
	}

}
