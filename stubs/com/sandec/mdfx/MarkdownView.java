/*
 * Stand-in for the outside markdown renderer (mdfx), which no registry serves here. Only the
 * members the program calls and overrides. It is a plain VBox that shows the markdown text, a
 * paragraph a label, with no markdown formatting.
 */
package com.sandec.mdfx;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/** Shows markdown text as plain paragraphs. */
public class MarkdownView extends VBox {
	private final StringProperty mdString = new SimpleStringProperty("");

	public MarkdownView() {
		this("");
	}

	public MarkdownView(String mdString) {
		this.mdString.addListener((obs, oldValue, newValue) -> render(newValue));
		this.mdString.set(mdString == null ? "" : mdString);
		render(this.mdString.get());
	}

	public StringProperty mdStringProperty() {
		return mdString;
	}

	public String getMdString() {
		return mdString.get();
	}

	public void setMdString(String mdString) {
		this.mdString.set(mdString);
	}

	/** The node an image reference shows as; subclasses load the image. */
	public Node generateImage(String url) {
		return new Group();
	}

	/** Makes a node act as a link; subclasses open it. */
	public void setLink(Node node, String link, String description) {
	}

	private void render(String text) {
		getChildren().clear();
		if (text == null || text.isBlank()) {
			return;
		}
		for (String paragraph : text.split("\\R\\s*\\R")) {
			Label label = new Label(paragraph.strip());
			label.setWrapText(true);
			getChildren().add(label);
		}
	}
}
