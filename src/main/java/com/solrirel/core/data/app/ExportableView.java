package com.solrirel.core.data.app;

/**
 * A view of a report table that can be copied for a spreadsheet program.
 */
public interface ExportableView {

	/** The table as an HTML table, as spreadsheet programs paste it. */
	String getHtml();
}
