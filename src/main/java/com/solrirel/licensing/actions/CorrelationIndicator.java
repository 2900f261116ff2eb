/*
 * Shows a padded label whose text follows a correlation matrix property and an indicator list: a
 * not-calculated message when the matrix is absent, the correlation between the two indicators
 * when the list holds exactly two, and empty text otherwise.
 */
package com.solrirel.licensing.actions;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

import com.solrirel.api.matrix.CorrelationMatrix;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.licensing9.Translation;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.ui.dialog.ControlFactory;

class CorrelationIndicator extends VBox {

	CorrelationIndicator(ObjectProperty<CorrelationMatrix> correlationMatrix,
			ObservableList<IndicatorDetails> snapshot
	) {

		setPadding(new Insets(20));
		// Passing both the property and the list as dependencies makes the text recompute when the
		// matrix is replaced or the list's contents change.
		StringBinding text = Bindings.createStringBinding(() -> {
			if (correlationMatrix.get() != null) {
				if (snapshot.size() == 2) {
					String firstName = snapshot.get(0).getName();
					String secondName = snapshot.get(1).getName();
					double value = correlationMatrix.get().get(firstName, secondName);
					return String.format(Translation.IndicatorView_the_correlation_is_ff.translation(),
							firstName, secondName, NumberFormats.format(value));
				} else {
					return "";
				}
			} else {
				return Translation.IndicatorView_correlations_not_calculated_please_reanalyze_your_data.translation();
			}
		}, correlationMatrix, snapshot);

		getChildren().add(ControlFactory.createLabel(text));
	}

}
