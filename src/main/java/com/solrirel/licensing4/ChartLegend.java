/*
 * Lays out clickable legend labels in a wrapping flow pane, each tied to a caller-owned boolean
 * toggle and a style binding for its colour swatch. Clicking a label flips its toggle, and any
 * change to the toggle sets or clears the deactivated CSS pseudo-class.
 */
package com.solrirel.licensing4;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;

public final class ChartLegend extends FlowPane {

	public ChartLegend() {
		super();
		setHgap(10);
		setVgap(10);
		setPadding(new Insets(10));
		// Stylesheets target the pane by this class and each label by "entry", with ":deactivated"
		// applied while a toggle is false.
		getStyleClass().add("custom-chart-legend");
	}

	public void addEntry(String text, BooleanProperty toggleProperty, StringBinding colorBinding) {
		getChildren().add(new LegendEntry(text, toggleProperty, colorBinding));
	}

	private static class LegendEntry extends Label {

		private BooleanProperty property;

		private LegendEntry(String text, BooleanProperty toggleProperty, StringBinding colorBinding) {
			getStyleClass().add("entry");

			this.property = toggleProperty;

			setText(text);
			Region colorDisplay = new Region();
			// The binding supplies an inline style string, so the swatch changes whenever the
			// caller's computed value changes.
			colorDisplay.styleProperty().bind(colorBinding);
			setGraphic(colorDisplay);

			setOnMouseClicked(mouseEvent -> {
				toggleProperty.set(!toggleProperty.getValue());
				updateDeactivatedState();
			});

			// Keeps the pseudo-class in step when the property is changed from elsewhere; after a
			// click this repeats the same update.
			toggleProperty.addListener(i -> this.updateDeactivatedState());

			updateDeactivatedState();
		}

		private void updateDeactivatedState() {
			pseudoClassStateChanged(PseudoClass.getPseudoClass("deactivated"), !property.getValue());
		}
	}
}
