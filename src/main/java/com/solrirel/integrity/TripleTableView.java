/*
 * Shows a report table in a TableView whose items are the row indexes 0 to rows − 1; every
 * column's cell factory looks up that index in the table. The same text method feeds getHtml, so
 * the screen and an HTML copy show identical values. Data columns cannot be sorted, so their rows
 * keep table order.
 */
package com.solrirel.integrity;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.CellStatistic;
import com.solrirel.core.data.app.ExportableView;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.licensing2.CellTag;
import com.solrirel.licensing9.Translation;

/**
 * A report table in the report viewer: one row a table row, the row headers in the first column.
 * Cells show as the exports write them.
 */
public class TripleTableView extends TableView<Integer> implements ExportableView {

	private final Triple<?, ?, ?> table;

	public TripleTableView(Triple<?, ?, ?> table) {
		this.table = table;
		getStyleClass().add("report-table");
		setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		// The optional row-header column comes first and is bold; the left-corner description,
		// when there is one, is its heading.
		if (table.hasRowHeaders()) {
			TableColumn<Integer, String> headers = new TableColumn<>(
					table.getLeftCornerDescription() != null ? table.getLeftCornerDescription() : "");
			headers.setCellValueFactory(row -> new ReadOnlyStringWrapper(table.getRowHeader(row.getValue())));
			headers.getStyleClass().add(CellTag.BOLD.getCssClass());
			getColumns().add(headers);
		}
		for (int column = 0; column < table.columns(); column++) {
			final int c = column;
			// Without column headers every data column gets an empty heading.
			String header = table.hasColumnHeaders() ? table.getColumnHeaders().get(column) : null;
			TableColumn<Integer, String> tableColumn = new TableColumn<>(header != null ? header : "");
			tableColumn.setCellValueFactory(row -> new ReadOnlyStringWrapper(text(table, row.getValue(), c)));
			tableColumn.setSortable(false);
			getColumns().add(tableColumn);
		}
		setItems(FXCollections.observableArrayList(IntStream.range(0, table.rows()).boxed().collect(Collectors.toList())));
		setFixedCellSize(24);
		// Height follows the fixed 24-unit rows: the row count capped at 20, plus 1.5 for the
		// header. 5 rows give 6.5 * 24 = 156, and 50 rows give 21.5 * 24 = 516 and scroll.
		prefHeightProperty().bind(fixedCellSizeProperty().multiply(Math.min(table.rows(), 20) + 1.5));
	}

	Triple<?, ?, ?> getTable() {
		return table;
	}

	/**
	 * Empty cells are blank, a text formatted in advance shows as it is, numbers formatted, NaN and
	 * infinity as words.
	 */
	static String text(Triple<?, ?, ?> table, int row, int column) {
		CellStatistic cell = table.getCell(row, column);
		Object value = table.getValue(row, column);
		// The checks run in order: emptiness first, then a preformatted text, which wins even over
		// a numeric value, then NaN and infinity before ordinary number formatting; any other
		// value uses toString.
		if (cell.isEmpty() || value == null) {
			return "";
		}
		if (cell.getFormattedText().isPresent()) {
			return cell.getFormattedText().get();
		}
		if (value instanceof Number number) {
			double d = number.doubleValue();
			if (Double.isNaN(d)) {
				return Translation.common_not_available.translation();
			}
			if (Double.isInfinite(d)) {
				return Translation.common_infinite.translation();
			}
			return NumberFormats.format(d);
		}
		return value.toString();
	}

	@Override
	public String getHtml() {
		StringBuilder html = new StringBuilder("<table>");
		// A header row is written only when there are column headers; its corner cell is added
		// only with row headers, so header cells line up with the data columns.
		if (table.hasColumnHeaders()) {
			html.append("<tr>");
			if (table.hasRowHeaders()) {
				html.append("<th>").append(escape(table.getLeftCornerDescription())).append("</th>");
			}
			for (String header : table.getColumnHeaders()) {
				html.append("<th>").append(escape(header)).append("</th>");
			}
			html.append("</tr>");
		}
		for (int row = 0; row < table.rows(); row++) {
			html.append("<tr>");
			if (table.hasRowHeaders()) {
				html.append("<th>").append(escape(table.getRowHeader(row))).append("</th>");
			}
			for (int column = 0; column < table.columns(); column++) {
				// Data cells use the same text as the screen, escaped for HTML.
				html.append("<td>").append(escape(text(table, row, column))).append("</td>");
			}
			html.append("</tr>");
		}
		return html.append("</table>").toString();
	}

	private static String escape(String text) {
		// A missing text, such as an absent corner description, becomes an empty cell.
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
