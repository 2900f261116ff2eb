/*
 * Turns a TableModel into JavaFX table columns: an optional row header column showing each row's
 * label, then one column per header that reads the cell at its index from each ChartGroup row.
 * Both kinds of column render through SpreadsheetCell, which applies the cell's tags as style
 * classes and shows a link when the cell has an action.
 */
package com.solrirel.ui.common.shared;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import com.solrirel.licensing2.CellTag;
import com.solrirel.licensing6.ChartGroup;
import com.solrirel.licensing6.TableModel;
import com.solrirel.licensing6.ZentitleProvider;

/**
 * Shows a spreadsheet table: a header column when the rows have header cells, then one column
 * per column header. Cells with an action show as links.
 */
public class ScaleTable extends TableView<ChartGroup> {

	public ScaleTable(TableModel model) {
		getStyleClass().addAll("dense", "bordered");
		// Columns keep their own widths and the table scrolls sideways, instead of squeezing a
		// wide table into the view.
		setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		if (model.hasRowHeaders()) {
			TableColumn<ChartGroup, ZentitleProvider> header = new TableColumn<>(model.getCornerText());
			header.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>(row.getValue().getLabel()));
			header.setCellFactory(c -> new SpreadsheetCell());
			getColumns().add(header);
		}
		for (int i = 0; i < model.getColumnHeaders().size(); i++) {
			// A per-iteration copy is needed because the lambda below cannot capture the changing
			// loop variable.
			int column = i;
			TableColumn<ChartGroup, ZentitleProvider> col = new TableColumn<>(model.getColumnHeaders().get(i));
			col.setSortable(false);
			// A row with fewer cells than there are headers gives null here, which the cell
			// renders as empty.
			col.setCellValueFactory(row -> new ReadOnlyObjectWrapper<>(
					column < row.getValue().getCells().length ? row.getValue().getCells()[column] : null));
			col.setCellFactory(c -> new SpreadsheetCell());
			getColumns().add(col);
		}
		setItems(model.getRows());
	}

	private static final class SpreadsheetCell extends TableCell<ChartGroup, ZentitleProvider> {
		/**
		 * The style classes this cell added for its last item, kept so that they can be taken off
		 * again.
		 */
		private final List<String> tagClasses = new ArrayList<>();

		@Override
		protected void updateItem(ZentitleProvider cell, boolean empty) {
			super.updateItem(cell, empty);
			// Table cells are reused for other rows while scrolling, so the previous item's tag
			// classes must be removed before the new ones go on.
			getStyleClass().removeAll(tagClasses);
			tagClasses.clear();
			if (empty || cell == null) {
				setText(null);
				setGraphic(null);
				return;
			}
			Arrays.stream(cell.getTags()).map(CellTag::getCssClass).forEach(tagClasses::add);
			getStyleClass().addAll(tagClasses);
			if (cell.getAction() != null) {
				Hyperlink link = new Hyperlink(cell.getText());
				link.setOnAction(e -> cell.getAction().run());
				setText(null);
				setGraphic(link);
			} else {
				setText(cell.getText());
				setGraphic(null);
			}
		}
	}
}
