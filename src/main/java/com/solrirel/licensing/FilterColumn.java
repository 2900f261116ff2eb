/*
 * A markdown view that adds the theme's style class and handles links and images itself. Only web
 * links get a hand cursor and a click handler that opens the system browser. Images load in the
 * background from their address. A missing or failed image becomes an empty Group, so nothing is
 * drawn in its place.
 */
package com.solrirel.licensing;

import com.sandec.mdfx.MarkdownView;
import com.solrirel.SolriRelApplication;

import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * The program's markdown view: styled by the theme ("markdown-view"), web links open in the
 * system's browser and images load from their address. Subclasses change how links and images are
 * handled.
 */
public class FilterColumn extends MarkdownView {

	public FilterColumn() {
		// An empty document, for views whose markdown is set later.
		this("");
	}

	public FilterColumn(String markdown) {
		super(markdown);
		getStyleClass().add("markdown-view");
	}

	@Override
	public void setLink(Node node, String link, String description) {
		// Only links starting with "http" get a cursor and a handler; any other link, or a null
		// one, stays plain text that does nothing when clicked.
		if (link != null && link.startsWith("http")) {
			node.setCursor(Cursor.HAND);
			node.setOnMouseClicked(event -> SolriRelApplication.openUrlInExternalBrowser(link));
		}
	}

	@Override
	public Node generateImage(String url) {
		if (url == null || url.isBlank()) {
			// An empty Group takes no room, so a blank image address leaves no gap.
			return new Group();
		}
		// The true flag loads in the background, so isError only catches failures already known
		// here; a later failure leaves an empty ImageView.
		Image image = new Image(url, true);
		return image.isError() ? new Group() : new ImageView(image);
	}
}
