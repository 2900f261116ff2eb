/*
 * Checks that CsvTableSource reads delimited text into ZentitleProvider columns, and that
 * ScaleGroups.toTextFlow recognises a covariance file. The quote, locale, separator, charset and
 * missing-marker properties are passed to every source; load() writes the detected separator and
 * quote style into them, and a test may set the locale afterwards to pick the number form for the
 * read. A row with the wrong cell count ends the read with a TableReadException, and raw data
 * yields no scale group. The covariance test writes its file with CovarianceExporter, so it reads
 * back the program's own export form.
 */
package com.solrirel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.api.matrix.CorrelationMatrix;
import com.solrirel.api.settings.AppSettings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.NumberFormatLocale;
import com.solrirel.api.settings.QuoteStyle;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.api.settings.Separator2;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.integrity5.ImportError;

class CsvImportTest {

	/**
	 * JUnit gives each test its own empty temporary directory.
	 */
	@TempDir
	File dir;

	/** The preferred number locale loading starts from: the default, not the user's preferences. */
	@BeforeAll
	static void freshHome() throws IOException {
		System.setProperty("homeDirectory", Files.createTempDirectory("solrirel-home").toString());
	}

	/**
	 * These properties belong to the test instance, and JUnit's default lifecycle creates a new
	 * instance per test method, so each test starts with them unset.
	 */
	private final ObjectProperty<QuoteStyle> quote = new SimpleObjectProperty<>();
	private final ObjectProperty<NumberFormatLocale> locale = new SimpleObjectProperty<>();
	private final ObjectProperty<Separator2> separator = new SimpleObjectProperty<>();
	private final ObjectProperty<Charset> charset = new SimpleObjectProperty<>();
	private final StringProperty missing = new SimpleStringProperty();

	/**
	 * Writes the content as UTF-8 and loads it, which fills in the detected separator and quote
	 * style before the caller reads.
	 */
	private CsvTableSource csv(String name, String content) throws IOException {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		CsvTableSource source = new CsvTableSource(file, quote, locale, separator, missing, charset);
		source.load();
		return source;
	}

	/**
	 * A missing cell yields null here, which is why Arrays.asList is used for the expected lists.
	 */
	private static List<Double> numbers(ZentitleProvider item) {
		return item.getValues().stream().map(CellValue::getNumber).collect(Collectors.toList());
	}

	@Test
	void aCsvFileIsReadColumnByColumn() throws IOException {
		// Set before loading so that "-99" is read as a missing value rather than a number.
		missing.set("-99");
		CsvTableSource source = csv("data.csv", "id;age;gender\n1;25.5;m\n2;-99;f\n3;31;m\n");

		assertEquals(Separator2.SEMICOLON, separator.get());
		assertEquals(QuoteStyle.NONE, quote.get());
		List<ZentitleProvider> items = source.read(new ProgressListener.NoOpProgressListener());

		assertEquals(List.of("id", "age", "gender"), items.stream().map(ZentitleProvider::getName).collect(Collectors.toList()));
		// Column 1 is age; its "-99" becomes null.
		assertEquals(Arrays.asList(25.5, null, 31.0), numbers(items.get(1)));
		// the marker is counted as missing, and the column offers only the two-valued scales
		assertEquals(1, items.get(1).getMissingCount());
		assertEquals(ScaleType.BINARY, items.get(1).getType());
		assertEquals(ScaleType.METRIC, items.get(0).getType());
		assertEquals(ScaleType.NONE, items.get(2).getType());
		// Categories are listed as they first appear in the column.
		assertEquals(List.of("m", "f"), items.get(2).getTopCategories());
	}

	@Test
	void decimalCommasAndQuotesAreReadInTheGermanLocale() throws IOException {
		CsvTableSource source = csv("de.csv", "\"a b\";\"c\"\n\"x\";1,5\n");
		// the data line splits as often at the comma as at the semicolon; the semicolon wins
		assertEquals(Separator2.SEMICOLON, separator.get());
		assertEquals(QuoteStyle.DOUBLE_QUOTE, quote.get());
		// Set after load because loading sets the locale itself; set earlier, the DE choice would
		// be replaced.
		locale.set(NumberFormatLocale.DE);

		List<ZentitleProvider> items = source.readRows(new ProgressListener.NoOpProgressListener());

		assertEquals(List.of("a b", "c"), items.stream().map(ZentitleProvider::getName).collect(Collectors.toList()));
		// The quotes are stripped from both the header names and the values.
		assertEquals("x", items.get(0).getValues().get(0).getText());
		// With the DE locale "1,5" is read as 1.5.
		assertEquals(1.5, items.get(1).getValues().get(0).getNumber());
	}

	@Test
	void namesWithSpacesSplitAtTheSemicolonWhereBothSplitAsOften() throws IOException {
		csv("names.csv", "first name;age\nAnn Lee;30\n");
		// separators that split the line as often are taken in their order, not by hash order
		assertEquals(Separator2.SEMICOLON, separator.get());
	}

	@Test
	void aLineWithAnotherCellCountStopsTheReadWithThatLine() throws IOException {
		// The header has two cells but the third line has three.
		CsvTableSource source = csv("bad.csv", "a;b\n1;2\n3;4;5\n");

		TableReadException e = assertThrows(TableReadException.class, () -> source.read(new ProgressListener.NoOpProgressListener()));

		assertEquals(ImportError.CSV_FORMAT, e.getDetectedFormat());
		// The message text is the offending line itself.
		assertEquals("3;4;5", e.getMessageText());
	}

	@Test
	void aCovarianceFileIsRecognisedWithItsCasesMeansAndMatrix() throws IOException {
		AppSettings settings = new AppSettings();
		settings.setIndicators(new IndicatorDetails[] { indicator("x1", 3.0, 1.5), indicator("x2", 4.0, 2.0) });
		// The diagonal entries are the squares of the standard deviations: 1.5 squared is 2.25 and
		// 2.0 squared is 4.0.
		settings.setIndicatorCovariances(new CorrelationMatrix(List.of("x1", "x2"), new double[][] { { 2.25, 1.2 }, { 1.2, 4.0 } }));
		settings.setNumberOfCases(120);
		// The progress callback ignores its arguments; the exported file is then copied into the
		// test's directory.
		File exported = new CovarianceExporter(NumberFormats::formatNumber).writeCovarianceFile(settings, (i, n) -> {
		});
		File file = new File(dir, "cov.txt");
		Files.copy(exported.toPath(), file.toPath());
		CsvTableSource source = new CsvTableSource(file, quote, locale, separator, missing, charset);
		source.load();

		// toTextFlow turns the items of a covariance file into a ScaleGroup.
		ScaleGroup group = ScaleGroups.toTextFlow(source.read(new ProgressListener.NoOpProgressListener()));

		assertEquals(120, group.getCases());
		assertEquals(List.of("x1", "x2"), group.getEntries().stream().map(ScaleGroup.ScaleEntry::getName).collect(Collectors.toList()));
		assertEquals(2.0, group.getEntries().get(1).getStdDev());
		// Looked up by name, x2 against x1 gives the off-diagonal 1.2.
		assertEquals(1.2, group.getLimits().valueAt("x2", "x1"));
		// entries above 1 make it a covariance rather than a correlation matrix
		assertFalse(group.isInRange());
	}

	@Test
	void rawDataIsNoCovarianceFile() throws IOException {
		// The header carries the "cov" and "#" columns of a covariance file, but the single
		// unlabeled numeric row makes toTextFlow return null.
		CsvTableSource source = csv("raw.csv", "cov;a;#mean;#stddev;x\n1;2;3;4;5\n");

		assertNull(ScaleGroups.toTextFlow(source.read(new ProgressListener.NoOpProgressListener())));
	}

	/**
	 * Sets only the name, mean and standard deviation that the exporter needs for each indicator.
	 */
	private static IndicatorDetails indicator(String name, double mean, double sd) {
		IndicatorDetails details = new IndicatorDetails();
		details.setName(name);
		details.setMean(mean);
		details.setStandardDeviation(sd);
		return details;
	}
}
