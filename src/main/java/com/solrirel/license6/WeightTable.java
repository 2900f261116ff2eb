/*
 * Shows one row per IndicatorWeight with two read-only text columns and one editable numeric
 * column. Cell values are read from the row objects through read-only wrappers, and only the
 * weight column writes back, through its edit-commit handler.
 */
package com.solrirel.license6;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DoubleStringConverter;

import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.licensing9.Translation;

/**
 * The individual initial weights of a settings page: one row per indicator of a construct, the
 * weight editable. An edit is written into the row's {@link IndicatorWeight}, so it reaches the
 * settings holding that object.
 */
public class WeightTable extends TableView<IndicatorWeight> {

	public WeightTable(ObservableList<IndicatorWeight> weights) {
		super(weights);
		setEditable(true);
		// The last column, the weight, takes up the width the others leave.
		setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

		TableColumn<IndicatorWeight, String> construct = new TableColumn<>(Translation.ReportCommons_latent_variable.translation());
		construct.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>(row.getValue().getLv()));
		construct.setEditable(false);

		TableColumn<IndicatorWeight, String> indicator = new TableColumn<>(Translation.ReportCommons_indicator.translation());
		indicator.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>(row.getValue().getMv()));
		indicator.setEditable(false);

		TableColumn<IndicatorWeight, Double> weight = new TableColumn<>(Translation.AlgorithmDialog_weight.translation());
		weight.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>(row.getValue().getWeight()));
		// The converter turns text that is no number into null instead of throwing, so a bad entry
		// does not end the edit with an exception.
		weight.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter() {
			@Override
			public Double fromString(String text) {
				try {
					return super.fromString(text);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}));
		weight.setOnEditCommit(edit -> {
			// a text that is no number leaves the weight as it was
			if (edit.getNewValue() != null) {
				edit.getRowValue().setWeight(edit.getNewValue());
			}
			// Redraws the table so a rejected entry shows the stored weight again instead of the
			// typed text.
			refresh();
		});

		getColumns().add(construct);
		getColumns().add(indicator);
		getColumns().add(weight);
	}
}
