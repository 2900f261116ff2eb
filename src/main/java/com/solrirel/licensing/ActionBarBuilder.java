/*
 * Stacks nodes one under the other in a VBox, which build() places in the centre of this
 * BorderPane. The add methods append to that one column in call order. Each node keeps its
 * preferred width until withContent or fillWidth turns width filling on, and that setting then
 * applies to every node in the column at once.
 */
package com.solrirel.licensing;

import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Content of a panel: nodes one under the other, the main one taking the free height. Built like
 * {@link ActionBar}: builder(), the add methods, then build().
 */
public class ActionBarBuilder extends BorderPane {

	/**
	 * The single column that holds every added node; build() makes it the BorderPane's centre.
	 */
	private final VBox column = new VBox();

	private ActionBarBuilder() {
		// Starts with filling off, so a column without withContent or fillWidth keeps each node at
		// its preferred width.
		column.setFillWidth(false);
	}

	public static ActionBarBuilder builder() {
		return new ActionBarBuilder();
	}

	/**
	 * Adds a node under the ones added before.
	 */
	public ActionBarBuilder addAction(Node node) {
		column.getChildren().add(node);
		return this;
	}

	/**
	 * Adds a node that is shown, and takes room, only while the condition holds.
	 */
	public ActionBarBuilder addConditional(Node node, ObservableBooleanValue condition) {
		// Binding managed as well as visible means a hidden node leaves no gap in the column.
		node.visibleProperty().bind(condition);
		node.managedProperty().bind(condition);
		return addAction(node);
	}

	/**
	 * The main node: it takes the free height.
	 */
	public ActionBarBuilder withContent(Node node) {
		VBox.setVgrow(node, Priority.ALWAYS);
		// Turning filling on here stretches every node in the column, not only the main one.
		column.setFillWidth(true);
		return addAction(node);
	}

	public ActionBarBuilder setSpacing(double spacing) {
		column.setSpacing(spacing);
		return this;
	}

	/**
	 * Stretches every node to the full width.
	 */
	public ActionBarBuilder fillWidth() {
		column.setFillWidth(true);
		return this;
	}

	/**
	 * Must be called after all add calls.
	 */
	public ActionBarBuilder build() {
		// Padding has no top inset (top, right, bottom, left are 0, 10, 10, 10), so the content
		// sits directly under whatever is above it.
		setPadding(new Insets(0, 10, 10, 10));
		setCenter(column);
		getStyleClass().add("panel-content");
		return this;
	}
}
