/*
 * Draws a round status indicator: a white font icon centred on a circle of radius 22, with the
 * circle's fill following the boolean expression (accent colour while true, muted colour while
 * false). createNode delegates to buildIndicator, so each call builds a new StackPane, and all of
 * them are bound to the same shared expression.
 */
package com.solrirel.license.floating2;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.StyleBuilder;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringBinding;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import lombok.AllArgsConstructor;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.javafx.IkonResolver;

@AllArgsConstructor
public class FimixResults implements LicenseStateHolder {

	private static final String MUTED_COLOR = "-color-neutral-muted";
	private static final String ACCENT_COLOR = "-color-accent-fg";
	private Ikon icon;
	private BooleanExpression active;

	public Pane buildIndicator() {
		// The local name shadows the icon field; the field supplies the glyph, and the result is a
		// 30-size white icon.
		FontIcon icon = createIcon(this.icon, 30, "#FFFFFF");
		Circle circle = new Circle();
		circle.setRadius(22);
		circle.setStyle(StyleBuilder.create().fillColor(MUTED_COLOR).build().toString());
		// The circle switches to the accent color while the expression is true
		StringBinding binding = Bindings.createStringBinding(() -> {
			var isActive = active.get();
			return StyleBuilder.create().fillColor(isActive ? ACCENT_COLOR : MUTED_COLOR).build().toString();
		}, active);
		circle.styleProperty().bind(binding);
		var node = new StackPane();
		// Children are painted in list order, so the circle goes first to keep the icon drawn
		// above it.
		node.getChildren().addAll(circle, icon);
		StackPane.setAlignment(circle, Pos.CENTER);
		StackPane.setAlignment(icon, Pos.CENTER);
		return node;
	}

	private static FontIcon createIcon(Ikon icon, int iconSize, String color) {
		FontIcon fontIcon = new FontIcon(icon);
		// The handler resolved from the icon's description supplies the font family the glyph
		// needs; a null color leaves the icon colour unset.
		var iconEnum = IkonResolver.getInstance().resolve(icon.getDescription());
		var builder = StyleBuilder.create().fontFamily(iconEnum.getFontFamily()).iconSize(iconSize);
		if (color != null) {
			builder.iconColor(color);
		}
		builder.build().applyTo(fontIcon);

		return fontIcon;
	}

	@Override
	public Node createNode() {
		return buildIndicator();
	}

}
