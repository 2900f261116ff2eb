/*
 * A JavaFX table for editing IndicatorWeight rows. It has three unsortable columns: the indicator,
 * its latent variable, and an editable initial weight. The weight column copies each row's weight
 * into a new DoubleProperty, and WeightCell shows a text field bound to that property. A listener
 * on the property writes each edit back to the row. The list passed in is set as the table's
 * items, so later changes to it appear in the table.
 */
package com.solrirel.license6;

import java.util.stream.Stream;

import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Table for editing the initial weights of indicators.
 *
 */
public final class ApplicationMain2 extends TableView< IndicatorWeight >{

	
	public ApplicationMain2(ObservableList<IndicatorWeight> elements) {
		getStyleClass().addAll("dense", "striped");
		setEditable(true);
		setMinHeight(200);
		setMaxHeight(Double.MAX_VALUE);
		// Clicks select whole rows rather than single cells, and several rows can be selected at
		// once.
		this.getSelectionModel().setCellSelectionEnabled(false);
		this.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		this.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_NEXT_COLUMN);
		
		// Table columns
		TableColumn<IndicatorWeight, Object> indicatorColumn = new TableColumn<>(Translation.ReportCommons_indicator.translation());
		// PropertyValueFactory finds the "mv" property on IndicatorWeight by reflection, so
		// renaming that accessor silently empties this column.
		indicatorColumn.setCellValueFactory(new PropertyValueFactory<>("mv"));
		
		// Source construct
		TableColumn<IndicatorWeight, Object> sourceColumn = new TableColumn<>(Translation.ReportCommons_latent_variable.translation());
		sourceColumn.setCellValueFactory(new PropertyValueFactory<>("lv"));
		
		// Initial weight
		TableColumn<IndicatorWeight, DoubleProperty> effectColumn = new TableColumn<>(Translation.PlsAlgorithm_initial_weight.translation());
		// The factory builds a new property holding a copy of the weight each time, so editing it
		// changes nothing by itself; the row is updated only through the listener that WeightCell
		// adds.
		effectColumn.setCellValueFactory(data -> {
			IndicatorWeight weight = data.getValue();
			DoubleProperty w = new SimpleDoubleProperty(weight.getWeight());
			return new SimpleObjectProperty<>(w);
		});
		effectColumn.setCellFactory(col -> new WeightCell());
		// The weight column is capped at 110 pixels, and the flex-next resize policy gives the
		// remaining width to the text columns.
		effectColumn.setMaxWidth(110);

		// Add the columns
		Stream.of(indicatorColumn, sourceColumn, effectColumn)
		.peek(it -> it.setSortable(false)) // disable sortable columns
		.forEach(this.getColumns()::add); // push the column to the table
		this.setItems(elements);
	}
	
	static final class WeightCell extends TableCell<IndicatorWeight, DoubleProperty> {

		@Override protected void updateItem(DoubleProperty p, boolean isEmpty) {
			super.updateItem(p, isEmpty);
			if (p != null) {
				// The row item is captured here so that the listener below updates the
				// IndicatorWeight shown in this row.
				IndicatorWeight weight = getTableRow().getItem();
				p.addListener((obsval, o, n) -> weight.setWeight(n.doubleValue()));
				// The field is bound to the cell's property, and infinite limits are passed on
				// both sides.
				TextField f = ControlFactory.createTextField(p,2, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0);
				f.setAlignment(Pos.CENTER_RIGHT);
				setGraphic(f);
				setAlignment(Pos.CENTER_RIGHT);
			} else {
				// The cell is cleared when there is no property, so a reused cell does not keep
				// showing an earlier row's field.
				setGraphic(null);
			}
		}
		
	}
}
