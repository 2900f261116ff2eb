/*
 * Shows a one-line bar saying which algorithm and data file produced the displayed results. The
 * text, visibility and layout presence all follow the given property.
 */
package com.solrirel.licensing.actions;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import com.solrirel.license4.ReportEntry;
import com.solrirel.licensing9.Translation;

/**
 * The bar above the model that says which results the model shows (algorithm and data file);
 * hidden while it shows none.
 */
class ClassAnchor extends HBox {

	ClassAnchor(ObjectProperty<ReportEntry> displayed) {
		getStyleClass().add("result-bar");
		setPadding(new Insets(4, 10, 4, 10));
		Label text = new Label();
		// Recomputed on every change of displayed; a null entry gives null text.
		text.textProperty().bind(Bindings.createStringBinding(() -> {
			ReportEntry entry = displayed.get();
			if (entry == null) {
				return null;
			}
			return Translation.PathModelEditor_s_results_calculated_with_on
					.withParameters(entry.getAlgorithm().getTranslationKey(), entry.getDataFileName()).translation();
		}, displayed));
		getChildren().add(text);
		// Visible and managed are both bound, so the hidden bar takes no room above the model.
		visibleProperty().bind(displayed.isNotNull());
		managedProperty().bind(displayed.isNotNull());
	}
}
