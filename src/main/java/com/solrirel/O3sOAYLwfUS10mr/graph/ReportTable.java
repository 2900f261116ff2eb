/*
 * Stores a fixed-size grid of untyped cells addressed by row and column index. Row and column keys
 * supply the headers through their toString values. The grid size comes from the key lists given
 * to the constructor. setValue fills it later, and cells never set stay null. toRExpression writes
 * the whole table column by column as an R data.frame call, with the row keys as row names.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * A report table of arbitrary cell values (texts, numbers) with labelled rows and columns.
 */
public class ReportTable<R, C, V> implements Triple<R, C, V> {

	private final List<R> rowKeys;
	private final List<C> columnKeys;
	private final Object[][] cells;
	private LocalizedMessage title;
	private String name;
	private String leftCornerDescription;

	public ReportTable(List<R> rowKeys, List<C> columnKeys) {
		// The key lists are copied, so later changes to the caller's lists leave the header lists
		// alone. The grid is sized from the arguments here.
		this.rowKeys = new ArrayList<>(rowKeys);
		this.columnKeys = new ArrayList<>(columnKeys);
		this.cells = new Object[rowKeys.size()][columnKeys.size()];
	}

	@Override
	public int rows() {
		return rowKeys.size();
	}

	@Override
	public int columns() {
		return columnKeys.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public V getValue(int row, int column) {
		// An unchecked cast: the cell holds whatever setValue stored. An index outside the grid
		// throws ArrayIndexOutOfBoundsException.
		return (V) cells[row][column];
	}

	public void setValue(int row, int column, V value) {
		cells[row][column] = value;
	}

	public List<R> getRowKeys() {
		return rowKeys;
	}

	public List<C> getColumnKeys() {
		return columnKeys;
	}

	@Override
	public boolean hasRowHeaders() {
		return true;
	}

	@Override
	public boolean hasColumnHeaders() {
		return true;
	}

	@Override
	public String getRowHeader(int row) {
		R key = rowKeys.get(row);
		// A null key gives a null header rather than the text "null"; the same holds for column
		// keys below.
		return key == null ? null : key.toString();
	}

	@Override
	public List<String> getColumnHeaders() {
		List<String> headers = new ArrayList<>();
		for (C key : columnKeys)
			headers.add(key == null ? null : key.toString());
		return headers;
	}

	@Override
	public String getLeftCornerDescription() {
		return leftCornerDescription;
	}

	public void setLeftCornerDescription(String leftCornerDescription) {
		this.leftCornerDescription = leftCornerDescription;
	}

	@Override
	public LocalizedMessage getTitle() {
		return title;
	}

	public void setTitle(LocalizedMessage title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toRExpression() {
		StringBuilder sb = new StringBuilder("data.frame(");
		for (int j = 0; j < columns(); j++) {
			if (j > 0)
				sb.append(", ");
			// Each column becomes a name = c(...) argument. Null cells are written as NA, Number
			// values unquoted, and anything else as a quoted string. Example: a column keyed x
			// with cells 1 and null gives "x" = c(1, NA).
			sb.append(quote(String.valueOf(columnKeys.get(j)))).append(" = c(");
			for (int i = 0; i < rows(); i++) {
				if (i > 0)
					sb.append(", ");
				Object value = cells[i][j];
				sb.append(value == null ? "NA" : value instanceof Number ? value.toString() : quote(value.toString()));
			}
			sb.append(')');
		}
		sb.append(", row.names = c(");
		for (int i = 0; i < rows(); i++) {
			if (i > 0)
				sb.append(", ");
			// String.valueOf turns a null row key into the name "null" here, unlike getRowHeader.
			sb.append(quote(String.valueOf(rowKeys.get(i))));
		}
		// check.names = FALSE makes R keep the column names as given instead of rewriting
		// duplicate or non-syntactic ones.
		return sb.append("), check.names = FALSE)").toString();
	}

	private static String quote(String text) {
		// Backslashes are escaped before quotes. Doing the quotes first would double the
		// backslashes just inserted in front of them.
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
