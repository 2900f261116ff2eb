/*
 * Defines a table that reports read through row and column counts, cell values and optional
 * headers. It is also a LicenseStatusSource whose status message is the table's title.
 * Implementations supply sizes, values and headers. The default methods build a display cell with
 * CellStatistic.of and a row-name list from hasRowHeaders and getRowHeader.
 */
package com.solrirel.O3sOAYLwfUS10mr.graph;

import java.util.ArrayList;
import java.util.List;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStatusSource;
import com.solrirel.certcheck.CellStatistic;

import com.solrirel.licensing9.LocalizedMessage;

/**
 * A table of values with optional row and column headers, as reports show and export it.
 *
 * @param <R> row label type
 * @param <C> column label type
 * @param <V> cell value type
 */
public interface Triple<R, C, V> extends LicenseStatusSource {

	int rows();

	int columns();

	V getValue(int row, int column);

	boolean hasRowHeaders();

	boolean hasColumnHeaders();

	/** The text of the row's header, null when the row has none. */
	String getRowHeader(int row);

	/** One text per column, null for a column without a header. */
	List<String> getColumnHeaders();

	String getLeftCornerDescription();

	LocalizedMessage getTitle();

	void setTitle(LocalizedMessage title);

	/** The table as an R expression that rebuilds it. */
	String toRExpression();

	/** How the cell is shown; a table without cell styles shows each value as it is. */
	default CellStatistic getCell(int row, int column) {
		// The cell wrapper is built anew from the current value on every call.
		return CellStatistic.of(getValue(row, column));
	}

	/** One row header text a row, null for a row without one. */
	default List<String> getRowNames() {
		List<String> names = new ArrayList<>(rows());
		for (int row = 0; row < rows(); row++) {
			// When hasRowHeaders is false every entry is null, but the list still has rows()
			// entries, so indices line up with rows.
			names.add(hasRowHeaders() ? getRowHeader(row) : null);
		}
		return names;
	}

	/** A table is a report item of the table kind, named by its title. */
	@Override
	default boolean isWarning() {
		return true;
	}

	@Override
	default LocalizedMessage getStatusMessage() {
		// The status message follows setTitle and is whatever getTitle returns, null included.
		return getTitle();
	}
}
