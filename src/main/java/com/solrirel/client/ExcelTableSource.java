/*
 * Reads an Excel workbook with fastexcel as a table of columns. load lists the sheets whose first
 * row has cells into the shared sheetNames list and selects the first. readRows opens the file
 * again, takes the selected sheet's first row as column headers and appends one converted value
 * per column from every later row. Each call opens and closes its own workbook, so nothing stays
 * open between them.
 */
package com.solrirel.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import org.dhatim.fastexcel.reader.Cell;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;

import com.solrirel.integrity5.ImportError;

public class ExcelTableSource extends TableSource {

	private StringProperty selectedSheet;
	private ObservableList<String> sheetNames;

	public ExcelTableSource(File file, StringProperty missingValue, ObservableList<String> sheetNames, StringProperty selectedSheet) {
		super(file, missingValue);
		this.sheetNames = sheetNames;
		this.selectedSheet = selectedSheet;
	}

	@Override
	public void load() {
		// Any failure while listing is swallowed, leaving sheetNames as filled so far and the
		// selection unchanged.
		try (InputStream is = new FileInputStream(this.file); ReadableWorkbook workbook = new ReadableWorkbook(is)) {
			sheetNames.clear();
			workbook.getSheets()
					.filter(sheet -> {
						try {
							return sheet
									.openStream()
									.findFirst()
									.map(r -> r.getCellCount() > 0)
									.orElse(false);
						} catch (IOException e) {
							return false;
						}
					}).map(Sheet::getName).forEach(sheetNames::add);
			selectedSheet.set(sheetNames.isEmpty() ? null : sheetNames.get(0));
		} catch (Exception ignore) {
		}
	}

	@Override
	public List<ZentitleProvider> readRows(ProgressListener progress) {
		try (InputStream is = new FileInputStream(this.file); ReadableWorkbook workbook = new ReadableWorkbook(is)) {
			// The sheet is found by exact name match with the current selection.
			Sheet ws = workbook.getSheets().filter(sheet -> sheet.getName().equals(selectedSheet.get())).findFirst().orElse(null);
			List<ZentitleProvider> list = new ArrayList<>();
			// The header row's width fixes how many cells are read from each data row.
			ws.openStream().findFirst().ifPresent(r -> {
				for (int i = 0; i < r.getCellCount(); i++) {
					list.add(new ZentitleProvider(r.getCellText(i), this.missingValue.get()));
				}
			});

			// Counting opens the sheet once more; total includes the header row, hence total - 1
			// for the data row count.
			long total = ws.openStream().count();
			progress.onProgress(total - 1, list.size());
			AtomicLong index = new AtomicLong(0);

			try (Stream<Row> stream = ws.openStream()) {
				stream.skip(1).takeWhile(r -> !progress.isCancelled()).forEach(r -> {
					progress.onStep(index.incrementAndGet(), total);
					for (int i = 0; i < list.size(); i++) {
						final int col = i;
						// A cell missing from a row gives null, and cells past the header width
						// are ignored.
						list.get(i).addValue(r.getOptionalCell(col).map(cell -> cellValue(cell)).orElse(null));
					}
				});
			}
			return list;
		} catch (IOException e) {
			throw new TableReadException(this.file.getAbsolutePath(), ImportError.IO, e);
		}
	}

	/**
	 * Numbers come back as fastexcel returns them and text as is. Formulas become the literal
	 * "<formula>", booleans become 1.0 or 0.0 (TRUE gives 1.0), and any other type becomes null.
	 */
	Object cellValue(Cell cell) {
		switch (cell.getType()) {
		case NUMBER:
			return cell.asNumber();
		case STRING:
			return cell.asString();
		case FORMULA:
			return "<formula>";
		case BOOLEAN:
			Boolean b = cell.asBoolean();
			return b != null ? (b ? 1.0 : 0.0) : null;
		default:
			return null;
		}
	}

}
