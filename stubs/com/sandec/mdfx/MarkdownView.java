/*
 * Stand-in for the outside markdown renderer (mdfx), which no registry serves here. Only the
 * members the program calls and overrides. It is a plain VBox that shows the markdown text, a
 * paragraph a label, with no markdown formatting; images (![alt](url)) show as the node
 * generateImage makes, and links ([text](url)) as labels that setLink makes links.
 */
package com.sandec.mdfx;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows markdown text as plain paragraphs. */
public class MarkdownView extends VBox {
	/**
	 * A url with a closing parenthesis ends the match early, so [f](a(b)) links to a(b and leaves
	 * the last ) as text, where CommonMark, which mdfx follows, allows balanced parentheses.
	 */
	private static final Pattern IMAGE_OR_LINK = Pattern.compile("(!?)\\[([^\\]]*)\\]\\(([^)]*)\\)");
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

	/**
	 * Only blank-line paragraph breaks, inline links and images are recognised; headings, emphasis
	 * and lists that mdfx renders stay literal text here, so # Title shows its hash sign.
	 */
	private void render(String text) {
		getChildren().clear();
		if (text == null || text.isBlank()) {
			return;
		}
		for (String block : text.split("\\R\\s*\\R")) {
			String paragraph = block.strip();
			Matcher m = IMAGE_OR_LINK.matcher(paragraph);
			if (!m.find()) {
				getChildren().add(label(paragraph));
				continue;
			}
			FlowPane line = new FlowPane();
			int start = 0;
			do {
				if (m.start() > start && !paragraph.substring(start, m.start()).isBlank()) {
					line.getChildren().add(label(paragraph.substring(start, m.start()).strip()));
				}
				if (m.group(1).isEmpty()) {
					Label link = label(m.group(2));
					setLink(link, m.group(3), m.group(2));
					line.getChildren().add(link);
				} else {
					line.getChildren().add(generateImage(m.group(3)));
				}
				start = m.end();
			} while (m.find());
			if (start < paragraph.length() && !paragraph.substring(start).isBlank()) {
				line.getChildren().add(label(paragraph.substring(start).strip()));
			}
			getChildren().add(line);
		}
	}

	private static Label label(String text) {
		Label label = new Label(text);
		label.setWrapText(true);
		return label;
	}
}
