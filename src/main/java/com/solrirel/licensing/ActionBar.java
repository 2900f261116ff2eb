/*
 * Builds a padded bar whose nodes sit at the left and right edges of a BorderPane. Callers get an
 * instance through create(), chain addLeft, addRight or addRightButton to queue nodes in two
 * lists, and then call build(), which places the queued nodes. Nodes added after build() are not
 * shown until build() runs again.
 */
package com.solrirel.licensing;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Generic action bar
 * 
 */
public class ActionBar extends BorderPane {

	/**
	 * Nodes are kept in insertion order, and build() lays them out in that order.
	 */
	private List<Node> leftNodes = new ArrayList<>();
	private List<Node> rightNodes = new ArrayList<>();

	private ActionBar() {
	}

	/**
	 * The constructor is private, so this factory is the only way to get an instance.
	 */
	public static ActionBar create() {
		return new ActionBar();
	}

	public ActionBar addLeft(Node node) {
		setAlignment(node, Pos.CENTER_LEFT);
		leftNodes.add(node);
		return this;
	}

	public ActionBar addRight(Node node) {
		setAlignment(node, Pos.CENTER_RIGHT);
		rightNodes.add(node);
		return this;
	}

	/**
	 * The button is made from the action and gets the small and flat style classes. Its right
	 * alignment is set later, in build(), not here.
	 */
	public ActionBar addRightButton(MenuAction action) {
		var button = new ToolbarButton(action, true);
		button.getStyleClass().addAll("small", "flat");
		rightNodes.add(button);
		return this;
	}

	/**
	 * A side with exactly one node gets that node directly. A side with more gets an HBox with 5px
	 * spacing that holds them in order. An empty side leaves its BorderPane slot unset. For
	 * example, two right nodes produce one right-aligned HBox that contains both.
	 */
	public ActionBar build() {
		setPadding(new Insets(10,10,10,10));
		if (CollectionUtils.isNotEmpty(leftNodes)) {
			if (leftNodes.size() > 1) {
				HBox hBox = new HBox(5);
				hBox.setAlignment(Pos.CENTER_LEFT);
				setLeft(hBox);
				leftNodes.stream().map(this::alignRight).forEach(hBox.getChildren()::add);
			} else {
				setLeft(alignLeft(leftNodes.get(0)));
			}
		}
		if (CollectionUtils.isNotEmpty(rightNodes)) {
			if (rightNodes.size() > 1) {
				HBox hBox = new HBox(5);
				hBox.setAlignment(Pos.CENTER_RIGHT);
				setRight(hBox);
				rightNodes.stream().map(this::alignRight).forEach(hBox.getChildren()::add);
			} else {
				setRight(alignRight(rightNodes.get(0)));
			}
		}
		return this;
	}

	/**
	 * Centres a Button's own content and pins the node to the right within its BorderPane slot.
	 */
	private Node alignRight(Node node) {
		if (node instanceof Button) {
			((Button) node).setAlignment(Pos.CENTER);
		}
		BorderPane.setAlignment(node, Pos.CENTER_RIGHT);
		return node;
	}

	private Node alignLeft(Node node) {
		if (node instanceof Button) {
			((Button) node).setAlignment(Pos.CENTER);
		}
		BorderPane.setAlignment(node, Pos.CENTER_LEFT);
		return node;
	}
}
