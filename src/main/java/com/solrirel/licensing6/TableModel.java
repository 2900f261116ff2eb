/*
 * An immutable bundle of a table's flags, corner text, headers and rows, read through getters. The
 * header list and the row list are kept exactly as passed.
 */
package com.solrirel.licensing6;

import java.util.List;

import javafx.collections.ObservableList;

/**
 * The content of a spreadsheet table: column headers, rows, and whether the rows have header
 * cells (with the text of the corner above them) and action cells.
 */
public final class TableModel {

	private final boolean rowHeaders;
	private final String cornerText;
	private final List<String> columnHeaders;
	/**
	 * This is the caller's observable list itself, so rows added or removed later are seen by
	 * everyone reading this model, and listeners on the list are notified.
	 */
	private final ObservableList<ChartGroup> rows;
	private final boolean actions;

	public TableModel(boolean rowHeaders, String cornerText, List<String> columnHeaders, ObservableList<ChartGroup> rows, boolean actions) {
		this.rowHeaders = rowHeaders;
		this.cornerText = cornerText;
		this.columnHeaders = columnHeaders;
		this.rows = rows;
		this.actions = actions;
	}

	public boolean hasRowHeaders() {
		return rowHeaders;
	}

	public String getCornerText() {
		return cornerText;
	}

	public List<String> getColumnHeaders() {
		return columnHeaders;
	}

	public ObservableList<ChartGroup> getRows() {
		return rows;
	}

	public boolean hasActions() {
		return actions;
	}
}
