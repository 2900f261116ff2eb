/*
 * Shows a grid of correlation values for the selected indicators, rebuilt from scratch whenever
 * the matrix property or the selection changes. A null matrix shows a message asking for
 * re-analysis and leaves the grid empty. Otherwise the message is cleared, and row 0 and column 0
 * hold the indicator names in selection order.
 */
package com.solrirel.licensing.actions;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import com.solrirel.api.matrix.CorrelationMatrix;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

/**
 * The correlations of more than two selected indicators as a table: one row and one column per
 * indicator, in selection order. Without calculated correlations it asks to analyse the data
 * again (as {@link CorrelationIndicator} does for a pair).
 */
class Chart extends VBox {

	/**
	 * Shared with the caller; a change to it triggers a rebuild, and null means no correlations
	 * yet.
	 */
	private final ObjectProperty<CorrelationMatrix> correlationMatrix;

	/**
	 * The order of this list gives the order of the rows and columns.
	 */
	private final ObservableList<IndicatorDetails> selection;

	private final GridPane table = new GridPane();

	private final Label message = new Label();

	Chart(ObjectProperty<CorrelationMatrix> correlationMatrix, ObservableList<IndicatorDetails> selection) {
		this.correlationMatrix = correlationMatrix;
		this.selection = selection;
		setPadding(new Insets(20));
		table.setHgap(10);
		table.setVgap(4);
		message.setWrapText(true);
		getChildren().addAll(message, table);
		// One listener covers both sources, so any change rebuilds the whole grid.
		InvalidationListener update = o -> update();
		correlationMatrix.addListener(update);
		selection.addListener(update);
		// Filled once here, since listeners only react to later changes.
		update();
	}

	private void update() {
		// Cleared first so cells from an earlier selection never stay in the grid.
		table.getChildren().clear();
		CorrelationMatrix matrix = correlationMatrix.get();
		if (matrix == null) {
			message.setText(Translation.IndicatorView_correlations_not_calculated_please_reanalyze_your_data.translation());
			return;
		}
		message.setText(null);
		List<String> names = new ArrayList<>();
		selection.forEach(indicator -> names.add(indicator.getName()));
		for (int i = 0; i < names.size(); i++) {
			// Names are shifted by one, so cell (0,0) stays empty. For selection A, B, C the grid
			// is 4 by 4: A sits at column 1 of row 0 and at row 1 of column 0.
			table.add(ControlFactory.createLabel(names.get(i)), i + 1, 0);
			table.add(ControlFactory.createLabel(names.get(i)), 0, i + 1);
			for (int j = 0; j < names.size(); j++) {
				// The diagonal is filled too. The value for row i and column j is matrix.get(name
				// i, name j), so A against B lands at column 2, row 1.
				table.add(new Label(NumberFormats.format(matrix.get(names.get(i), names.get(j)))), j + 1, i + 1);
			}
		}
	}
}
