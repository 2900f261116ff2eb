/*
 * Checks the table sources and parsers that turn spreadsheet, SPSS and CSV data into
 * ZentitleProvider columns of CellValue entries. Each file test writes a real file into the
 * temporary folder, calls load and then read, and gets one item per column. It then compares
 * numbers, texts and missing flags. The missing property is passed to both sources without ever
 * being set.
 */
package com.solrirel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.CsvLineParser;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.CsvValueParser;

class TableSourceTest {

	@TempDir
	File dir;

	private final StringProperty missing = new SimpleStringProperty();

	/**
	 * Maps each value of a column to its number, so a missing number shows up as a null entry, as
	 * the SPSS test expects.
	 */
	private static List<Double> numbers(ZentitleProvider item) {
		return item.getValues().stream().map(CellValue::getNumber).collect(Collectors.toList());
	}

	@Test
	void anXlsxFileIsReadFromItsFirstSheetWithCells() throws IOException {
		File file = new File(dir, "data.xlsx");
		try (OutputStream os = new FileOutputStream(file)) {
			Workbook workbook = new Workbook(os, "test", "1.0");
			// The first sheet stays empty, and the asserts show it is left out: sheets lists only
			// "Survey", and that sheet is selected.
			workbook.newWorksheet("Empty");
			Worksheet sheet = workbook.newWorksheet("Survey");
			sheet.value(0, 0, "q1");
			sheet.value(0, 1, "q2");
			sheet.value(1, 0, 4);
			sheet.value(1, 1, "yes");
			// Cell (2, 1) is never written, so the second column's second value must come back
			// missing.
			sheet.value(2, 0, 2.5);
			workbook.finish();
		}
		ObservableList<String> sheets = FXCollections.observableArrayList();
		StringProperty selected = new SimpleStringProperty();
		ExcelTableSource source = new ExcelTableSource(file, missing, sheets, selected);

		source.load();
		List<ZentitleProvider> items = source.read(new ProgressListener.NoOpProgressListener());

		assertEquals(List.of("Survey"), sheets);
		assertEquals("Survey", selected.get());
		// Items are columns under the header row: the first holds rows 1 and 2 of q1, with the int
		// 4 read as 4.0.
		assertEquals(List.of(4.0, 2.5), numbers(items.get(0)));
		assertEquals("yes", items.get(1).getValues().get(0).getText());
		assertTrue(items.get(1).getValues().get(1).isMissing());
	}

	@Test
	void anSpssFileIsReadWithItsMissingValues() throws IOException {
		File file = new File(dir, "data.sav");
		// The second case has a null age, which is written as system-missing and must be read back
		// as null.
		SavFileWriter.write(file, List.of("age", "group"), new boolean[] { true, false },
				List.of(new Object[] { 30.0, "a" }, new Object[] { null, "b" }, new Object[] { 41.5, "a" }));
		AppMain source = new AppMain(file, missing);

		source.load();
		List<ZentitleProvider> items = source.read(new ProgressListener.NoOpProgressListener());

		assertEquals(List.of("age", "group"), items.stream().map(ZentitleProvider::getName).collect(Collectors.toList()));
		assertEquals(Arrays.asList(30.0, null, 41.5), numbers(items.get(0)));
		// The strings are stored padded with spaces to 8 bytes, yet they come back as "a" and "b".
		assertEquals(List.of("a", "b", "a"), items.get(1).getValues().stream().map(CellValue::getText).collect(Collectors.toList()));
	}

	@Test
	void aQuotedCellKeepsItsSeparatorAndDoubledQuotes() {
		// With quote " and separator ;, the first cell keeps its ; because it is inside quotes. A
		// doubled "" becomes one quote, and the space before c is dropped.
		assertEquals(List.of("a;b", "say \"hi\"", "c"), new CsvLineParser("\"", ";").parseLine("\"a;b\";\"say \"\"hi\"\"\"; c"));
	}

	@Test
	void cellValuesAreReadInTheLocaleAndAnOpenQuoteIsAnError() {
		CsvValueParser german = new CsvValueParser("\"", Locale.GERMAN);
		// The German locale reads the comma as the decimal mark. A quoted value stays text without
		// its quotes, a blank value gives null, and an unclosed quote throws.
		assertEquals(1.5, german.parse("1,5"));
		assertEquals("1.5x", german.parse("\"1.5x\""));
		assertEquals(null, german.parse(" "));
		assertThrows(IllegalArgumentException.class, () -> german.parse("\"open"));
	}

	@Test
	void aMissingValueMarkerMatchesTheSameNumberWrittenAsText() {
		// Text equals a number when it spells that number: "-99" equals -99.0, but "-99x" does
		// not.
		assertEquals(CellValue.of("-99"), CellValue.of(-99.0));
		assertNotEquals(CellValue.of("-99"), CellValue.of("-99x"));
		// With "-99" as the missing marker, adding -99.0 and then 3.0 gives one missing value, the
		// first.
		ZentitleProvider item = new ZentitleProvider("x", "-99");
		item.addValue(-99.0);
		item.addValue(3.0);
		assertEquals(1, item.getMissingCount());
		assertTrue(item.getValues().get(0).isMissing());
	}
}
