/*
 * Supplies the seven cell styles that ExcelReportWriter applies to headings, links, table cells
 * and text. Each style is applied to a cell through applyTo.
 */
package com.solrirel.license.ui2;

/**
 * The cell styles the Excel report is written with.
 */
public interface Canvas {

	CellStyle getBoldTextStyle();

	CellStyle getBoldUnderlinedStyle();

	CellStyle getUnderlinedLinkStyle();

	CellStyle getPlainStyle();

	CellStyle getItalicStyle();

	CellStyle getBorderedStyle();

	CellStyle getBorderedHeaderStyle();
}
