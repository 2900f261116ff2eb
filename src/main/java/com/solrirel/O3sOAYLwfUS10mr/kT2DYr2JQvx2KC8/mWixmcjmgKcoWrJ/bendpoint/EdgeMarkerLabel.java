/*
 * Shows a themed marker label centred on a host's anchor point, with visibility bound to the
 * host's model element. The constructor reads the theme from the element's parent and styles the
 * label with it. It then ties the label's placement to the anchor position and to its own text.
 * updatePosition measures the text, centres the label on the anchor and sets its size.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.api.model.PathColorScheme;
import com.solrirel.licensing9.Translation;
import com.solrirel.crypto.StyleColorRole;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Label;

public class EdgeMarkerLabel extends Label implements ModelContext, ElementSelectable {

	private List<Object> children = new ArrayList<>();
	private ElementHost host;

	public EdgeMarkerLabel(ElementHost host) {
		this.host = host;
		PathColorScheme themeType = host.getModelContext().getModelElement().getParent().getThemeType();
		ModelElement vm = host.getModelContext().getModelElement();
		visibleProperty().bind(vm.visibleProperty());
		// Being unmanaged means the parent layout neither places nor sizes the label, so the
		// relocate and resize calls here are its only placement.
		setManaged(false);
		setPickOnBounds(false);
		setMouseTransparent(false);
		setAlignment(Pos.CENTER);
		setText(Translation.common_click.translation());
		StyleBuilder.create() //
				.backgroundColor(StyleColorRole.EDGE_MARKER_BACKGROUND_COLOR.toCssProperty(themeType)) //
				.textColor(StyleColorRole.EDGE_MARKER_TEXT_COLOR.toCssProperty(themeType)) //
				.borderColor(StyleColorRole.EDGE_MARKER_BORDER_COLOR.toCssProperty(themeType)) //
				.borderWidth(2) //
				.rounded(true) //
				.build() //
				.applyTo(this);
		// This listener moves the label's top-left corner onto the new anchor, while
		// updatePosition centres the label on it.
		host.positionProperty().addListener((v, o, n) -> relocate(n.getX(), n.getY()));
		// keep the label centred on the anchor when the anchor or the text changes
		observe(host.positionProperty(), this::updatePosition);
		observe((ObservableValue<String>) textProperty(), this::updatePosition);
		// Places the label once at the current anchor, before either source has changed.
		updatePosition();
	}

	@Override
	public ModelElement getModelElement() {
		return host.getModelContext().getModelElement();
	}

	public ModelContext getContext() {
		return host.getModelContext();
	}

	/**
	 * Example: text measured as 40 by 16 with the anchor at (100, 50) gives a top-left of (80, 42)
	 * and a size of 45 by 20. The padding is added only to the size, not to the centring offset.
	 */
	private void updatePosition() {
		Point2D size = TextMetrics.measure(getText(), getStyle());
		Point2D position = host.positionProperty().get().subtract(size.multiply(0.5));
		relocate(position.getX(), position.getY());
		resize(size.getX() + 5, size.getY() + 4);
	}

	@Override
	public void addChild(Object child) {
		// Children are appended in call order, and duplicates are kept.
		children.add(child);
	}

	@Override
	public int getZOrder() {
		return 300;
	}

}
