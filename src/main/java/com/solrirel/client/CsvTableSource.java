/*
 * Reads a delimited text file as a table of columns for import. load inspects the file and writes
 * the separator, quote style, number locale and charset into the properties it was given. readRows
 * then reads those property values to turn the first line into one ZentitleProvider per column,
 * and appends each later line's parsed cells to those columns. load, or a caller setting the
 * properties, must therefore come first. The constructor stores the caller's property objects
 * themselves, so changes made to them elsewhere affect the next read.
 */
package com.solrirel.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.api.settings.QuoteStyle;
import com.solrirel.api.settings.Separator2;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.CsvLineParser;
import com.solrirel.CYMYRmEjb5JGH0i.Yl0VZYOzAAeDIAA.license.CsvValueParser;
import com.solrirel.integrity5.ImportError;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.util.core.io.TextFiles;

public final class CsvTableSource extends TableSource {
	
	/**
	 * Parsing settings shared with the caller; load writes them and the read methods take their
	 * values at call time.
	 */
	private final ObjectProperty<QuoteStyle> quoteChar;
	private final ObjectProperty<NumberFormatLocale> numberLocale;
	private final ObjectProperty<Separator2> csvFormat;
	private final ObjectProperty<Charset> charset;
	private final StringProperty missingValue;

	public CsvTableSource(File file, ObjectProperty<QuoteStyle> quoteChar,
			ObjectProperty<NumberFormatLocale> numberLocale, ObjectProperty<Separator2> csvFormat, StringProperty missingValue, ObjectProperty<Charset> charset) {
		super(file, missingValue);
		this.quoteChar = quoteChar;
		this.numberLocale = numberLocale;
		this.csvFormat = csvFormat;
		this.missingValue = missingValue;
		this.charset = charset;
	}

	@Override
	public void load() {
		String headerLine = this.readHeaderLine();
		Separator2 sep = SeparatorDetector.detect(headerLine);
		this.csvFormat.set(sep);
		
		QuoteStyle style = null;
		// Quote style is judged from the first cell only: for the sample line "a";b the first cell
		// holds a double quote and gives DOUBLE_QUOTE, while a;'b' gives NONE. The -1 limit keeps
		// trailing empty cells.
		String[] cellValues = headerLine.split(sep.getSeparator(), -1);
		if (cellValues.length > 0) {
			String header1 = cellValues[0];
			if (header1.contains("'")) {
				style = QuoteStyle.SINGLE_QUOTE;
			} else if (header1.contains("\"")) {
				style = QuoteStyle.DOUBLE_QUOTE;
			} else {
				style = QuoteStyle.NONE;
			}
		}
		this.quoteChar.set(style);

		// The stored number locale is used when present; EN is the fallback when none is set.
		NumberFormatLocale locale = LicenseManager2.getInstance().getPreferences().getNumberLocale();
		this.numberLocale.set(locale != null ? locale : NumberFormatLocale.EN);
		// The detected charset is used by parseHeader and fillRows, not by readHeaderLine, which
		// reads with the UTF-8 default of Files.lines.
		charset.set(TextFiles.detectCharset(file));
	}

	@Override
	public List<ZentitleProvider> readRows(ProgressListener progress) {
		// Columns are built first so fillRows knows how many cells each data line must have.
		List<ZentitleProvider> rows = parseHeader();
		fillRows(rows, progress);
		return rows;
	}
	
	private List<ZentitleProvider> parseHeader() {
		try (Stream<String> lines = Files.lines(file.toPath(), charset.get())) {
			// Header names come from the first line, parsed with the current quote and separator
			// settings; each becomes a column seeded with the current missing-value text.
			CsvLineParser parser = new CsvLineParser(quoteChar.get().getEscapeSign(), csvFormat.get().getSeparator());
			return parser.parseLine(lines
					.limit(1)
					.findFirst()
					.orElse(""))
					.stream()
					.map(s -> new ZentitleProvider(s, missingValue.get()))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new TableReadException(file.getAbsolutePath(), ImportError.IO, e);
		}
	}

	private void fillRows(List<ZentitleProvider> rows, ProgressListener separator) {
		// With no header columns nothing is counted or read.
		if (rows.isEmpty()) {
			return;
		}

		// countLines includes the header, hence the minus one for the reported data row count;
		// onStep is later given the full line count as its total.
		long rowsCount = TextFiles.countLines(file);
		separator.onProgress(rowsCount - 1, rows.size());

		// The counter is mutable state the lambda below can update while staying effectively
		// final.
		AtomicLong index = new AtomicLong(0);
		CsvValueParser parser = new CsvValueParser(quoteChar.get().getEscapeSign(), numberLocale.get().getLocale());
		try (Stream<String> lines = Files.lines(file.toPath(), charset.get())) {
			// Blank lines are dropped before counting, and cancellation is checked once per line;
			// values already added stay in the columns when reading stops early.
			lines
					.skip(1)
					.filter(StringUtils::isNotBlank)
					.takeWhile(l -> !separator.isCancelled())
					.forEach(line -> {
						separator.onStep(index.incrementAndGet(), rowsCount);
						
						// String.split treats the separator as a regular expression; with -1,
						// "1;2;" split on ";" yields three cells, the last one empty, so a
						// three-column header still matches.
						String[] elements = line.split(csvFormat.get().getSeparator(), -1);
						// A line with any other cell count aborts the whole read; the unchecked
						// exception leaves the stream and the try block closes the file.
						if (elements.length != rows.size()) {
							throw new TableReadException(line, ImportError.CSV_FORMAT, null);
						}
						for (int i = 0; i < rows.size(); i++) {
							try {
								rows.get(i).addValue(parser.parse(elements[i]));
							} catch (IllegalArgumentException e) {
								throw new TableReadException(line, ImportError.CSV_FORMAT, null);
							}
						}
					});
		} catch (IOException e) {
			throw new TableReadException(file.getAbsolutePath(), ImportError.IO, e);
		}
	}

	// Returns the second line of the file, or the first one if the file has a single line.
	private String readHeaderLine () {
		try {
			// At most two lines are read; any failure yields an empty string, which load then
			// passes to separator detection.
			List<String> lines = Files.lines(file.toPath()).limit(2).collect(Collectors.toList());
			switch (lines.size()) {
			case 0: return "";
			default: return lines.get(lines.size() - 1);
			}
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Wraps the current setting values in new properties, so the source does not share property
	 * objects with the settings.
	 */
	public static CsvTableSource create(AppSettingsProvider dispatcher) {
		var settings = dispatcher.getSettings();
		return new CsvTableSource(dispatcher.getFile(), new SimpleObjectProperty<QuoteStyle>(settings.getEscapeSign()), new SimpleObjectProperty<NumberFormatLocale>(settings.getLocale()), new SimpleObjectProperty<Separator2>(settings.getSeparator()), new SimpleStringProperty(settings.getMissingValue()),
				new SimpleObjectProperty<Charset>(dispatcher.getCharset()));
	}
}
