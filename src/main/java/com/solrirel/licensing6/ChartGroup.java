/*
 * An immutable holder of one table row: its index, header and cells are fixed at construction.
 * getCells returns the stored array itself, so changes made to that array show in the row.
 */
package com.solrirel.licensing6;

/**
 * One row of a spreadsheet table: its index, its header cell (null when the table has no row
 * headers) and its cells.
 */
public final class ChartGroup {

	private final int index;
	private final ZentitleProvider label;
	private final ZentitleProvider[] cells;

	public ChartGroup(int index, ZentitleProvider label, ZentitleProvider[] cells) {
		this.index = index;
		this.label = label;
		this.cells = cells;
	}

	public int getIndex() {
		return index;
	}

	public ZentitleProvider getLabel() {
		return label;
	}

	public ZentitleProvider[] getCells() {
		return cells;
	}
}
