/*
 * Builds a panel header as one HBox row: the title label first, then the added nodes in call
 * order. Nodes added with grow share the free width. build() must come last. It sets padding and
 * alignment, and removes the title from the layout when the title is neither bound nor given text.
 */
package com.solrirel.licensing;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Header of a panel: a title, then the nodes added after it, in one row. Built like
 * {@link ActionBar}: builder(), the add methods, then build().
 */
public class LabelBuilder extends HBox {

	/**
	 * Always the first child, since the constructor adds it before any add call.
	 */
	private final Label title = new Label();

	private LabelBuilder() {
		// Ten pixels of spacing between the title and each added node.
		super(10);
		title.getStyleClass().add("title-3");
		getChildren().add(title);
	}

	public static LabelBuilder builder() {
		return new LabelBuilder();
	}

	/**
	 * Lines the header up at the left edge (it is centred otherwise).
	 */
	public LabelBuilder start() {
		setAlignment(Pos.CENTER_LEFT);
		return this;
	}

	public LabelBuilder title(LocalizedMessage text) {
		// The title may be bound by the other title method, and setting a bound property throws,
		// so the binding is dropped first.
		title.textProperty().unbind();
		title.setText(text.translation());
		return this;
	}

	/**
	 * A title that follows a changing text.
	 */
	public LabelBuilder title(ObservableValue<String> text) {
		title.textProperty().bind(text);
		return this;
	}

	/**
	 * Adds a node after the title and what was added before.
	 */
	public LabelBuilder add(Node node) {
		return add(false, node);
	}

	/**
	 * Adds a node; grow lets it take the free width.
	 */
	public LabelBuilder add(boolean grow, Node node) {
		if (grow) {
			// Grow marks the node for a share of the free width; without it the node keeps its
			// preferred width.
			HBox.setHgrow(node, Priority.ALWAYS);
		}
		getChildren().add(node);
		return this;
	}

	/**
	 * A node that takes the free width after the title.
	 */
	public LabelBuilder withContent(Node node) {
		return add(true, node);
	}

	/**
	 * A button of the action at the end of the row.
	 */
	public LabelBuilder withAction(MenuAction action) {
		ToolbarButton button = new ToolbarButton(action, true);
		button.getStyleClass().addAll("small", "flat");
		return add(button);
	}

	/**
	 * Must be called after all add calls.
	 */
	public LabelBuilder build() {
		setPadding(new Insets(10));
		// TOP_LEFT is the HBox default, so a header where start() was not called gets centred,
		// while start()'s CENTER_LEFT is kept.
		if (getAlignment() == Pos.TOP_LEFT) {
			setAlignment(Pos.CENTER);
		}
		// An unbound title with empty text takes no room, so a header without a title has no
		// leading gap; a bound title always stays in the layout, even while its text is empty.
		title.setManaged(title.textProperty().isBound() || !title.getText().isEmpty());
		title.setVisible(title.isManaged());
		getStyleClass().add("panel-header");
		return this;
	}
}
