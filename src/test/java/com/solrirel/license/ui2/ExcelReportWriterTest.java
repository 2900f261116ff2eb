/*
 * Checks that ExcelReportWriter turns report models into an xlsx workbook by writing into a
 * temporary folder and reading the file back with the fastexcel reader. English texts are loaded
 * once before all tests, so translation() returns the same names the writer used for sheets and
 * labels. paths() supplies the one table each section holds, and rows() looks up a sheet by name
 * and fails the test when it is absent. The tests cover the navigation sheet's link to a section,
 * one sheet per section, sheet-name cleaning and de-duplication, and group labels with missing
 * numbers.
 */
package com.solrirel.license.ui2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license4.Language;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

class ExcelReportWriterTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void texts() {
		// Must run before any sheet is written or read, because both the writer and the assertions
		// take sheet names from translated texts.
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
	}

	private static Matrix<String, String> paths() {
		// Values are column-major: column B holds 0.0 and 0.0, and column C holds 0.42 for row A
		// and -0.17 for row B. The tests read them from sheet column 2, because sheet column 0
		// carries the row headers.
		Matrix<String, String> m = new Matrix<>(List.of("A", "B"), List.of("B", "C"), new double[] { 0.0, 0.0, 0.42, -0.17 });
		m.setTitle(Translation.ReportCommons_path_coefficients);
		return m;
	}

	private static List<Row> rows(ReadableWorkbook workbook, String sheet) throws IOException {
		Optional<Sheet> found = workbook.findSheet(sheet);
		// Gives a readable failure naming the sheet; get() below would otherwise throw without
		// that context.
		assertTrue(found.isPresent(), "sheet " + sheet);
		return found.get().read();
	}

	@Test
	void writesEachSectionOnItsOwnSheetWithItsTable() throws IOException {
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");
		ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients).addItem(paths());
		File file = dir.resolve("report.xlsx").toFile();

		// A single entry in the map, whose key is the group label, and an empty list as the third
		// argument.
		ExcelReportWriter.write(file, Map.of("Complete", report), List.of());

		try (ReadableWorkbook workbook = new ReadableWorkbook(file)) {
			String section = Translation.ReportCommons_path_coefficients.translation();
			// The navigation sheet must have a row whose first cell is the section's translated
			// title.
			List<Row> navigation = rows(workbook, Translation.Export_navigation.translation());
			assertTrue(navigation.stream().anyMatch(r -> section.equals(r.getCellText(0))), "link to the section");
			List<Row> rows = rows(workbook, section);
			// Rows above the table, such as a title, are skipped by scanning for the row whose
			// cells 1 and 2 hold the column keys B and C. If no such row exists, get() runs past
			// the end and throws.
			int header = 0;
			while (!"B".equals(rows.get(header).getCellText(1)) || !"C".equals(rows.get(header).getCellText(2))) {
				header++;
			}
			// The data rows follow the header directly, in the matrix's row order.
			assertEquals("A", rows.get(header + 1).getCellText(0));
			assertEquals(0.42, rows.get(header + 1).getCellAsNumber(2).get().doubleValue(), 1e-12);
			assertEquals("B", rows.get(header + 2).getCellText(0));
			assertEquals(-0.17, rows.get(header + 2).getCellAsNumber(2).get().doubleValue(), 1e-12);
		}
	}

	@Test
	void sheetNamesAreValidAndUnique() {
		// One writer instance remembers every name it has handed out, so the calls below depend on
		// their order.
		ExcelReportWriter writer = new ExcelReportWriter(new ExcelStyles());
		// A slash is not allowed in a sheet name and becomes a space.
		assertEquals("a b", writer.uniqueSheetName("a/b"));
		// The colon also becomes a space, giving "A B". That clashes with the earlier "a b", so
		// names are compared without regard to case and the suffix " (2)" is added.
		assertEquals("A B (2)", writer.uniqueSheetName("A:B"));
		String longTitle = "x".repeat(40);
		// Sheet names are cut to Excel's limit of 31 characters.
		assertEquals("x".repeat(31), writer.uniqueSheetName(longTitle));
		// The duplicate keeps 31 characters in total: 27 x's plus the four-character suffix "
		// (2)".
		assertEquals("x".repeat(27) + " (2)", writer.uniqueSheetName(longTitle));
	}

	@Test
	void groupsShowTheirTablesUnderTheirLabelAndMissingNumbersAsText() throws IOException {
		ReportModel first = new ReportModel(AlgorithmType.PLS, "model");
		ReportSection.section(first, ReportType.FINAL, Translation.ReportCommons_path_coefficients).addItem(paths());
		ReportModel second = new ReportModel(AlgorithmType.PLS, "model");
		Matrix<String, String> missing = paths();
		// Sets row A, column C to NaN. The writer is expected to print it as the translated "not
		// available" text in sheet column 2, not as a number.
		missing.set(0, 1, Double.NaN);
		ReportSection.section(second, ReportType.FINAL, Translation.ReportCommons_path_coefficients).addItem(missing);
		ReportModel third = new ReportModel(AlgorithmType.PLS, "model");
		// A LinkedHashMap keeps the groups in insertion order, so Group 2's block comes after
		// Group 1's on the shared sheet.
		Map<String, ReportModel> reports = new LinkedHashMap<>();
		reports.put("Group 1", first);
		reports.put("Group 2", second);
		reports.put("Group 3", third);
		File file = dir.resolve("groups.xlsx").toFile();

		// The third argument may be null here, where the first test passes an empty list.
		ExcelReportWriter.write(file, reports, null);

		try (ReadableWorkbook workbook = new ReadableWorkbook(file)) {
			List<Row> rows = rows(workbook, Translation.ReportCommons_path_coefficients.translation());
			int group2 = 0;
			// Finds Group 2's label row, so that the search for the text below only looks at Group
			// 2's table and not at Group 1's complete one.
			while (!"Group 2".equals(rows.get(group2).getCellText(0))) {
				group2++;
			}
			// Group 3's report has no sections, yet its label still appears on the sheet.
			assertTrue(rows.stream().anyMatch(r -> "Group 3".equals(r.getCellText(0))));
			assertTrue(rows.stream().skip(group2)
					.anyMatch(r -> Translation.common_not_available.translation().equals(r.getCellText(2))));
		}
	}
}
