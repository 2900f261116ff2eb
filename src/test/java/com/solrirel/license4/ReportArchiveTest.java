/*
 * Round-trips a ResultViewModel through ReportArchive.write into a byte array and back through
 * ReportArchive.read. It checks that metadata, warnings, a section's table with cell tags, a bar
 * chart's style, a note and a model decoration survive. result() builds one report with a single
 * FINAL section holding a p-value table, an R² bar chart and a note, plus one decoration and one
 * warning. Missing translations are filled with their keys first, so every Translation used has
 * text without language files.
 */
package com.solrirel.license4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.preferences.ChartType;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.certcheck.SignificanceFilter;
import com.solrirel.charts.styles.BarSeriesStyle;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.Decoration;
import com.solrirel.license.core.LabelledTexts;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license6.ChartFactory;
import com.solrirel.licensing2.CellTag;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing9.Translation;

class ReportArchiveTest {

	/** Texts not loaded from the language files are their keys. */
	@BeforeAll
	static void texts() {
		Translation.fillMissingTranslationsWithDefaultValues();
	}

	private static ResultViewModel result() {
		// The third argument, 1000L, is read back through getTimestamp after reopening.
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model", 1000L);
		Matrix<String, String> pValues = new Matrix<>(List.of("A -> B", "A -> C"), List.of("O", "M", "STDEV", "T", "P"));
		// Column 4 ("P") holds 0.001 here and 0.69 in the next row. These are the values the
		// significance filter judges.
		pValues.setRow(0, new double[] { 0.4, 0.39, 0.05, 8, 0.001 });
		pValues.setRow(1, new double[] { 0.02, 0.03, 0.05, 0.4, 0.69 });
		pValues.setTitle(Translation.ReportCommons_path_coefficients);
		// Only column 4 is tested against 0.05. After the round trip, 0.001 must carry SUCCESS and
		// 0.69 DANGER, so the computed tags have to be stored or rebuilt on reading.
		pValues.withStyle(new SignificanceFilter(0.05, column -> column == 4));
		Matrix<String, String> rSquare = new Matrix<>(List.of("B", "C"), List.of("R²"));
		rSquare.setColumn(0, new double[] { 0.5, 0.1 });
		rSquare.setTitle(Translation.ReportCommons_r_square);
		// The threshold 0.25 becomes the bar series threshold checked later, and the categories B
		// and C come from the matrix rows.
		ChartBuilder chart = ChartFactory.barChartFromRows(Translation.PlsAlgorithm_r_square_chart, rSquare, 0.25);
		((BarSeriesStyle) chart.getSeries().get(0)).barColorProperty().set("#112233");
		// The test expects the section to come back active, so the archive must keep that state
		// along with its items.
		ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients).addItem(pValues)
				.addChart(chart).addNote(Translation.common_info, Translation.UNTRANSLATED("no indirect effects"))
				.expand();
		// A random id: nothing checks it, but it must still be written and read without error.
		UUID path = UUID.randomUUID();
		report.addChart(Decoration.builder().modelIndex(0).id("PLS_PATH_COEFFICIENTS").type(NavigationNodeType.INNER_MODEL)
				.name(Translation.ReportCommons_path_coefficients)
				.data(new Decoration.DecorationData(path, new Double[] { 0.4 }, null)).build());
		report.addWarning("did not converge");
		// The map key "complete data" is the group name used to find the report again after
		// reading.
		return new ResultViewModel(AlgorithmType.PLS, "project", "model", "project/model.splsm", "data.csv", List.of(),
				Map.of("complete data", report));
	}

	private static ResultViewModel roundTrip(ResultViewModel result) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Everything is kept in memory, so no file system is involved in the round trip.
		ReportArchive.write(result, out);
		return ReportArchive.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void aSavedReportOpensWithItsTablesChartsNotesAndModelResults() throws IOException {
		ResultViewModel reopened = roundTrip(result());

		assertEquals(AlgorithmType.PLS, reopened.getAlgorithm());
		assertEquals("data.csv", reopened.getDataFileName());
		ReportModel report = reopened.getReports().get("complete data");
		assertEquals(1000L, report.getTimestamp());
		assertEquals(List.of("did not converge"), report.getWarnings());
		BookingGroup section = report.getItems(ReportType.FINAL).get(0);
		// assertSame demands that reading resolves the title to the existing Translation constant,
		// not to a new object with the same text.
		assertSame(Translation.ReportCommons_path_coefficients, section.getParent());
		assertTrue(section.getActive());

		Triple<?, ?, ?> table = section.listTables().get(0);
		assertEquals("A -> C", table.getRowHeader(1));
		assertEquals(List.of("O", "M", "STDEV", "T", "P"), table.getColumnHeaders());
		// Row 1, column 4 is the 0.69 set above, read back as a Number.
		assertEquals(0.69, ((Number) table.getValue(1, 4)).doubleValue(), 1e-12);
		assertArrayEquals(new CellTag[] { CellTag.SUCCESS }, table.getCell(0, 4).getTags().get());
		assertArrayEquals(new CellTag[] { CellTag.DANGER }, table.getCell(1, 4).getTags().get());

		ChartBuilder chart = section.listCharts().get(0);
		assertEquals(ChartType.BARCHART, chart.getChartGroup());
		// The cast only succeeds if the series is rebuilt with its concrete BarSeriesStyle type.
		BarSeriesStyle bars = (BarSeriesStyle) chart.getSeries().get(0);
		assertEquals("#112233", bars.barColorProperty().get());
		assertEquals(0.25, bars.getThreshold());
		assertArrayEquals(new String[] { "B", "C" }, bars.getCategories());

		LabelledTexts note = section.listTexts().get(0);
		// An untranslated text must come back with its literal wording.
		assertEquals("no indirect effects", note.getTexts()[0].translation());

		Decoration decoration = report.getCharts().get(0);
		assertEquals(NavigationNodeType.INNER_MODEL, decoration.getType());
		// The decoration's primary value 0.4 is restored through getDatas().
		assertEquals(0.4, decoration.getDatas().get(0).getPrimaryValues()[0]);
	}

	@Test
	void aFileThatIsNoSavedReportIsRefused() {
		// Bytes that are no archive must fail with an IOException rather than return an empty
		// result.
		assertThrows(IOException.class,
				() -> ReportArchive.read(new ByteArrayInputStream("no report".getBytes(StandardCharsets.UTF_8))));
	}
}
