/*
 * Exports one or more ReportModels to an xlsx file in two passes. writeWorkbook streams the sheets
 * through fastexcel and collects the charts per sheet name. After the file is closed,
 * ExcelPictureWriter adds the model images and the charts. The first report fixes which sections
 * exist. Groups at the same index from every report share one sheet, each under its report label
 * when there are several. sheetNames keeps names unique within the workbook, so one writer
 * instance serves one workbook.
 */
package com.solrirel.license.ui2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dhatim.fastexcel.HyperLink;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.CellStatistic;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.InfoBlock;
import com.solrirel.license.core.LabelledTexts;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Writes a report as an Excel workbook: a navigation sheet with links to one sheet a section
 * (the tables, notes and texts of each report, under the report's label), one sheet for the
 * charts of a section, then the model images and chart pictures through
 * {@link ExcelPictureWriter}.
 */
public final class ExcelReportWriter {

	/** Excel limits a sheet name to 31 characters. */
	private static final int MAX_SHEET_NAME = 31;
	/** The row where the navigation sheet's links start; the model images go right of them. */
	private static final int FIRST_LINK_ROW = 3;
	/** Charts are placed from row 5 of their sheet by the picture writer. */
	private static final int TITLE_ROW = 0;

	private final Canvas styles;
	/**
	 * Holds lower-cased names, because Excel compares sheet names without case. The set is never
	 * cleared, so a second workbook from the same writer would get numbered names.
	 */
	private final Set<String> sheetNames = new HashSet<>();

	public ExcelReportWriter(Canvas styles) {
		this.styles = styles;
	}

	/**
	 * Writes the reports (keyed by the label of their group; the first one gives the sections)
	 * and the model images into the file.
	 */
	public static void write(File file, Map<String, ReportModel> reports, List<byte[]> modelImages) throws IOException {
		Map<String, List<ChartBuilder>> charts;
		// The stream is closed before the pictures are written, because the picture writer works
		// on the finished file.
		try (OutputStream out = new FileOutputStream(file)) {
			charts = new ExcelReportWriter(new ExcelStyles()).writeWorkbook(out, reports);
		}
		ExcelPictureWriter.writePictures(file, modelImages, charts);
	}

	/** Writes the sheets and returns the charts to draw, by the name of their sheet. */
	Map<String, List<ChartBuilder>> writeWorkbook(OutputStream out, Map<String, ReportModel> reports) throws IOException {
		Map<String, List<ChartBuilder>> charts = new LinkedHashMap<>();
		// An empty map throws NoSuchElementException here. The first report supplies the title,
		// the timestamp and the list of sections for all reports.
		ReportModel first = reports.values().iterator().next();
		Workbook workbook = new Workbook(out, "Report", "1.0");
		Worksheet navigation = workbook.newWorksheet(uniqueSheetName(Translation.Export_navigation.translation()));
		navigation.value(TITLE_ROW, 0, first.createReport().translation());
		styles.getBoldTextStyle().applyTo(navigation.style(TITLE_ROW, 0));
		// The timestamp is taken as epoch milliseconds and formatted in the default time zone.
		navigation.value(TITLE_ROW + 1, 0, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(first.getTimestamp())));
		navigation.width(0, 40);
		int linkRow = FIRST_LINK_ROW;
		for (ReportType type : ReportType.values()) {
			List<BookingGroup> groups = first.getItems(type);
			// Graphic sections get no sheet of their own. Types the first report lacks are
			// skipped, even when later reports have them.
			if (type == ReportType.GRAPHIC || groups.isEmpty()) {
				continue;
			}
			navigation.value(linkRow, 0, type.getDescription());
			styles.getBoldUnderlinedStyle().applyTo(navigation.style(linkRow++, 0));
			for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
				String title = groups.get(groupIndex).getParent().translation();
				// The sheet name is derived from the title and may be shortened or numbered. The
				// link targets that name but shows the full title.
				String sheetName = uniqueSheetName(title);
				Worksheet sheet = workbook.newWorksheet(sheetName);
				link(navigation, linkRow++, sheetName, title);
				writeSection(sheet, title, navigation.getName(), reports, type, groupIndex);

				List<ChartBuilder> groupCharts = new ArrayList<>();
				for (ReportModel report : reports.values()) {
					groupCharts.addAll(groupAt(report, type, groupIndex).listCharts());
				}
				if (!groupCharts.isEmpty()) {
					String chartTitle = title + " (" + Translation.reporting_graphical.translation() + ")";
					String chartSheetName = uniqueSheetName(chartTitle);
					Worksheet chartSheet = workbook.newWorksheet(chartSheetName);
					link(navigation, linkRow++, chartSheetName, chartTitle);
					chartSheet.value(TITLE_ROW, 0, chartTitle);
					styles.getBoldTextStyle().applyTo(chartSheet.style(TITLE_ROW, 0));
					link(chartSheet, TITLE_ROW + 1, navigation.getName(), Translation.Export_navigation.translation());
					// Only the sheet name and its charts are recorded here; ExcelPictureWriter
					// later draws them on the sheet of this exact name.
					charts.put(chartSheetName, groupCharts);
				}
			}
			// A blank row separates the link blocks of consecutive types.
			linkRow++;
		}
		// finish completes the workbook on the stream; the caller still owns and closes the
		// stream.
		workbook.finish();
		return charts;
	}

	/** A report that holds fewer groups of the type than the first one shows nothing there. */
	private static BookingGroup groupAt(ReportModel report, ReportType type, int groupIndex) {
		List<BookingGroup> groups = report.getItems(type);
		// An index past the end of the report's list gives a new BookingGroup with a null parent,
		// so section writing needs no bounds checks.
		return groupIndex < groups.size() ? groups.get(groupIndex) : new BookingGroup(null);
	}

	private void writeSection(Worksheet sheet, String title, String navigationName, Map<String, ReportModel> reports,
			ReportType type, int groupIndex) {
		sheet.value(TITLE_ROW, 0, title);
		styles.getBoldTextStyle().applyTo(sheet.style(TITLE_ROW, 0));
		link(sheet, TITLE_ROW + 1, navigationName, Translation.Export_navigation.translation());
		sheet.width(0, 30);
		// Content starts at row 3, below the title (row 0), the navigation link (row 1) and a
		// blank row.
		int row = TITLE_ROW + 3;
		for (Map.Entry<String, ReportModel> entry : reports.entrySet()) {
			BookingGroup group = groupAt(entry.getValue(), type, groupIndex);
			// Report labels are written only when several reports share the sheet; a single
			// report's content starts right at row 3.
			if (reports.size() > 1) {
				sheet.value(row, 0, entry.getKey());
				styles.getBoldUnderlinedStyle().applyTo(sheet.style(row, 0));
				row += 2;
			}
			// Within each report, text blocks come first, then tables, then InfoBlocks, each
			// followed by one blank row.
			for (LabelledTexts texts : group.listTexts()) {
				sheet.value(row, 0, texts.getStatusMessage().translation());
				styles.getBoldTextStyle().applyTo(sheet.style(row++, 0));
				for (LocalizedMessage text : texts.getTexts()) {
					sheet.value(row++, 0, text.translation());
				}
				row++;
			}
			for (Triple<?, ?, ?> table : group.listTables()) {
				// writeTable returns the first row below the table; adding one leaves a blank row.
				row = writeTable(sheet, row, table) + 1;
			}
			for (Object item : group.getItems()) {
				// This loop writes only InfoBlock items; other kinds of item are skipped here.
				if (item instanceof InfoBlock block) {
					for (InfoBlock.TextEntry textEntry : block.getEntries()) {
						sheet.value(row, 0, textEntry.getText());
						// Bold takes precedence when an entry is marked both bold and italic.
						if (textEntry.isBold()) {
							styles.getBoldTextStyle().applyTo(sheet.style(row, 0));
						} else if (textEntry.isItalic()) {
							styles.getItalicStyle().applyTo(sheet.style(row, 0));
						}
						row++;
					}
					row++;
				}
			}
		}
	}

	/** Writes the table from the row and returns the row after it. */
	private int writeTable(Worksheet sheet, int row, Triple<?, ?, ?> table) {
		if (table.getTitle() != null) {
			sheet.value(row, 0, table.getTitle().translation());
			styles.getBoldUnderlinedStyle().applyTo(sheet.style(row++, 0));
		}
		// With row headers, the data shifts one column right and column 0 holds the headers. The
		// corner cell above them gets the left-corner description.
		int firstColumn = table.hasRowHeaders() ? 1 : 0;
		if (table.hasColumnHeaders()) {
			if (table.hasRowHeaders()) {
				if (table.getLeftCornerDescription() != null) {
					sheet.value(row, 0, table.getLeftCornerDescription());
				}
				styles.getBorderedHeaderStyle().applyTo(sheet.style(row, 0));
			}
			List<String> headers = table.getColumnHeaders();
			for (int column = 0; column < table.columns(); column++) {
				// A null header leaves the cell blank but still applies the header style to it.
				if (headers.get(column) != null) {
					sheet.value(row, firstColumn + column, headers.get(column));
				}
				styles.getBorderedHeaderStyle().applyTo(sheet.style(row, firstColumn + column));
			}
			row++;
		}
		// row advances along with r. A table starting at row 10 with a title, headers and 3 data
		// rows uses rows 10 to 14 and returns 15.
		for (int r = 0; r < table.rows(); r++, row++) {
			if (table.hasRowHeaders()) {
				if (table.getRowHeader(r) != null) {
					sheet.value(row, 0, table.getRowHeader(r));
				}
				styles.getBorderedHeaderStyle().applyTo(sheet.style(row, 0));
			}
			for (int column = 0; column < table.columns(); column++) {
				writeCell(sheet, row, firstColumn + column, table.getValue(r, column), table.getCell(r, column));
				styles.getBorderedStyle().applyTo(sheet.style(row, firstColumn + column));
			}
		}
		return row;
	}

	/**
	 * Empty cells stay blank, a text formatted in advance is written as it is, finite numbers as
	 * numbers, NaN and infinity as the words the report shows for them.
	 */
	private static void writeCell(Worksheet sheet, int row, int column, Object value, CellStatistic cell) {
		// A skipped cell gets no value, but writeTable still applies the bordered style to it.
		if (cell.isEmpty() || value == null) {
			return;
		}
		// Preformatted text takes precedence, so a number that carries formatted text is written
		// as text.
		if (cell.getFormattedText().isPresent()) {
			sheet.value(row, column, cell.getFormattedText().get());
		} else if (value instanceof Number number) {
			double d = number.doubleValue();
			// Excel cells cannot hold NaN or infinity, so these become the translated words, while
			// finite numbers stay numeric.
			if (Double.isNaN(d)) {
				sheet.value(row, column, Translation.common_not_available.translation());
			} else if (Double.isInfinite(d)) {
				sheet.value(row, column, Translation.common_infinite.translation());
			} else {
				sheet.value(row, column, number);
			}
		} else {
			sheet.value(row, column, value.toString());
		}
	}

	private void link(Worksheet sheet, int row, String targetSheet, String text) {
		// Links always sit in column 0. The target is quoted with single quotes doubled, so a
		// sheet named It's becomes 'It''s'!A1.
		sheet.hyperlink(row, 0, HyperLink.internal("'" + targetSheet.replace("'", "''") + "'!A1", text));
		styles.getUnderlinedLinkStyle().applyTo(sheet.style(row, 0));
	}

	/**
	 * A valid sheet name not used before in this workbook: the characters Excel refuses become
	 * spaces, the name is cut to 31 characters and, when taken, ends in a number.
	 */
	String uniqueSheetName(String title) {
		// A null or blank title becomes "-". Each of [ ] : * ? / and backslash turns into a space
		// before trimming, so "A/B" becomes "A B".
		String base = (title == null || title.isBlank() ? "-" : title).replaceAll("[\\[\\]:*?/\\\\]", " ").trim();
		// Only the first character is dropped, so a title beginning with two apostrophes keeps
		// one.
		if (base.startsWith("'")) {
			base = base.substring(1);
		}
		// The cut comes after trimming, so a 31-character cut can end in a space.
		if (base.length() > MAX_SHEET_NAME) {
			base = base.substring(0, MAX_SHEET_NAME);
		}
		String name = base;
		// Names are compared lower-cased, so "Data" and "data" clash. Numbering starts at 2: a
		// second "Results" becomes "Results (2)" and a third becomes "Results (3)".
		for (int i = 2; !sheetNames.add(name.toLowerCase()); i++) {
			String suffix = " (" + i + ")";
			// The base is shortened so the suffix always fits: a 31-character base with " (2)"
			// keeps its first 27 characters.
			name = (base.length() + suffix.length() > MAX_SHEET_NAME ? base.substring(0, MAX_SHEET_NAME - suffix.length()) : base) + suffix;
		}
		return name;
	}
}
