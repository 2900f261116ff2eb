/*
 * An abstract VBox that stacks a header, scrollable content and a footer, each supplied by a
 * subclass. Subclasses must call layoutParts() themselves, because nothing here triggers it.
 */
package com.solrirel.licensing;

import java.util.Optional;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public abstract class TemplatePanel extends VBox {

	/**
	 * Optional header.
	 * 
	 * @return null if no header should be added
	 */
	protected abstract LabelBuilder header();
	
	protected abstract ActionBarBuilder content();
	
	protected abstract ActionBar footer();
	
	/**
	 * header
	 * ---
	 * content
	 * ---
	 * footer
	 */
	protected void layoutParts() {
		// A null from any part method skips that part. Calling layoutParts twice appends the parts
		// again.
		Optional.ofNullable(header()).ifPresent(getChildren()::add);
		// The content fills the scroll pane in both directions. The pane takes all spare vertical
		// space, so only the content area grows.
		Optional.ofNullable(content()).ifPresent(nodeContent -> {
			ScrollPane scrollPane = new ScrollPane(nodeContent);
			scrollPane.setFitToHeight(true);
			scrollPane.setFitToWidth(true);
			VBox.setVgrow(scrollPane, Priority.ALWAYS);
			getChildren().add(scrollPane);
		});
		Optional.ofNullable(footer()).ifPresent(getChildren()::add);
	}

}
