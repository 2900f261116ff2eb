/*
 * Skin of ModelElementControl that binds everything to the control's properties, so it never has
 * to refresh by hand. A mouse-transparent background region takes the colour style plus a shape
 * fragment. A mouse-transparent VBox stacks the three texts and a badge row. Only the badge row is
 * rebuilt, whenever the control's action list changes.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import com.solrirel.api.model.ModelElementType.ShapeType;

/**
 * Draws a node of the editor: its shape in the node's background and border colours, its three
 * texts in the middle and its badges (scale, weighting mode) below them.
 */
public class ElementSkin extends SkinBase<ModelElementControl> {

	/**
	 * SVG path in a 100 by 100 box; JavaFX scales a region's -fx-shape to the region's size, so
	 * any node size gets this outline.
	 */
	private static final String HEXAGON = "M 25 0 L 75 0 L 100 50 L 75 100 L 25 100 L 0 50 Z";

	private static final String OCTAGON = "M 30 0 L 70 0 L 100 30 L 100 70 L 70 100 L 30 100 L 0 70 L 0 30 Z";

	/**
	 * Background and border only; it is bound to the control's background style and to the shape
	 * fragment.
	 */
	private final Region body = new Region();

	/**
	 * Row of one label per ElementAction, with 3 pixels between labels; updateBadges empties and
	 * refills it.
	 */
	private final HBox badges = new HBox(3);

	public ElementSkin(ModelElementControl control) {
		super(control);
		// the mouse goes on to the canvas, whose tools select, move, connect and delete the element
		consumeMouseEvents(false);
		// The background style comes first and the shape fragment is appended. That is why every
		// non-empty fragment starts with its own ";": it ends the previous declaration.
		body.styleProperty().bind(Bindings.concat(control.backgroundStyleProperty(), shapeStyle(control)));
		body.setMouseTransparent(true);

		Label primary = new Label();
		primary.textProperty().bind(control.primaryTextProperty());
		primary.styleProperty().bind(control.fontStyleProperty());
		Label secondary = new Label();
		secondary.textProperty().bind(control.secondaryTextProperty());
		secondary.styleProperty().bind(control.textStyleProperty());
		// An empty secondary or tertiary text becomes unmanaged, so the VBox gives it no row and
		// no spacing. A node with only a primary text stays vertically centred.
		secondary.managedProperty().bind(secondary.textProperty().isNotEmpty());
		Label tertiary = new Label();
		tertiary.textProperty().bind(control.tertiaryTextProperty());
		tertiary.styleProperty().bind(control.textStyleProperty());
		tertiary.managedProperty().bind(tertiary.textProperty().isNotEmpty());
		badges.setAlignment(Pos.CENTER);
		VBox texts = new VBox(2, primary, secondary, tertiary, badges);
		texts.setAlignment(Pos.CENTER);
		texts.setMouseTransparent(true);

		// Every change to the action list (add, remove, replace) rebuilds all badges. The call
		// after it fills the row once for the actions present at construction.
		control.getActions().addListener((ListChangeListener<ElementAction>) change -> updateBadges());
		updateBadges();

		StackPane content = new StackPane(body, texts);
		getChildren().add(content);
	}

	/**
	 * Depends only on the element's shape property, so a shape change restyles the body. The
	 * element object itself is read once, when the binding is built.
	 */
	private static javafx.beans.binding.StringBinding shapeStyle(ModelElementControl control) {
		return Bindings.createStringBinding(() -> {
			ShapeType shape = control.getElement().getShape();
			// A null shape, like any shape not matched below, adds nothing, so the body keeps its
			// plain rectangular background.
			if (shape == null) {
				return "";
			}
			switch (shape) {
				case CIRCLE:
					// JavaFX shrinks corner radii that are larger than the node, so this very
					// large radius turns any box into an ellipse that fits its bounds.
					return ";-fx-background-radius: 10000; -fx-border-radius: 10000;";
				case HEXAGON:
					return ";-fx-shape: \"" + HEXAGON + "\";";
				case OCTAGON:
					return ";-fx-shape: \"" + OCTAGON + "\";";
				default:
					return "";
			}
		}, control.getElement().shapeProperty());
	}

	/**
	 * Labels are rebuilt, not reused. Each one binds its style to the control's inner style and
	 * gets the action's description as a tooltip.
	 */
	private void updateBadges() {
		badges.getChildren().clear();
		for (ElementAction action : getSkinnable().getActions()) {
			Label badge = new Label(action.getText());
			badge.styleProperty().bind(getSkinnable().innerStyleProperty());
			badge.setTooltip(new Tooltip(action.getDescription()));
			badges.getChildren().add(badge);
		}
	}
}
