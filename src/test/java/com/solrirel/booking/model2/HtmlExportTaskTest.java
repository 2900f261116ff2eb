/*
 * Exports a report with one section to an HTML page in a temporary folder, then reads the page
 * back as UTF-8 text to find the section heading, the table headers, the formatted numbers and the
 * note. It also checks that the folder named after the page holds each static asset with some
 * content. A second test checks that special characters in keys are escaped and that a NaN cell
 * shows the not-available text.
 */
package com.solrirel.booking.model2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.FxTestSupport;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.integrity3.NumberFormats;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license4.Language;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

class HtmlExportTaskTest {

	@TempDir
	Path dir;

	/**
	 * Runs once for the class, before any test: English texts are applied first, so every
	 * Translation compared below resolves against the same bundle, and then the toolkit is
	 * started.
	 */
	@BeforeAll
	static void texts() throws InterruptedException {
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
		FxTestSupport.startToolkit();
	}

	/**
	 * Wraps a table in a PLS report whose FINAL section holds the table and an info note; the
	 * result view lists this report under "Complete".
	 */
	private static ResultViewModel result(Matrix<String, String> table) {
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");
		ReportSection.section(report, ReportType.FINAL, Translation.ReportCommons_path_coefficients).addItem(table)
				.addNote(Translation.common_info, Translation.ReportCommons_the_model_does_not_contain_indirect_effects);
		return new ResultViewModel(AlgorithmType.PLS, "project", "model", "model.splsm", "data.csv", List.of(),
				Map.of("Complete", report));
	}

	@Test
	void writesThePageWithTheTablesAndItsFiles() throws Exception {
		// The values run row by row: row A holds 0.0 and 0.0, and row B holds 0.42 and -0.17.
		Matrix<String, String> paths = new Matrix<>(List.of("A", "B"), List.of("B", "C"), new double[] { 0.0, 0.0, 0.42, -0.17 });
		paths.setTitle(Translation.ReportCommons_path_coefficients);
		File page = dir.resolve("report.html").toFile();

		File written = new HtmlExportTask(result(paths), page).exportHtml();

		assertEquals(page, written);
		String html = Files.readString(page.toPath(), StandardCharsets.UTF_8);
		// The heading uses the section's ReportType name as its id and the type's description as
		// its text.
		assertTrue(html.contains("<h2 id='FINAL'>" + ReportType.FINAL.getDescription() + "</h2>"));
		assertTrue(html.contains("<th>A</th>"));
		// The expected numbers go through NumberFormats.format, so they carry the same rounding as
		// the exported cells.
		assertTrue(html.contains(">" + NumberFormats.format(0.42) + "</td>"));
		assertTrue(html.contains(">" + NumberFormats.format(-0.17) + "</td>"));
		assertTrue(html.contains(Translation.ReportCommons_the_model_does_not_contain_indirect_effects.translation()));
		// The assets sit in a folder named after the page plus "-files". File.length returns 0 for
		// a missing file, so the check catches both a missing and an empty asset.
		File files = dir.resolve("report.html-files").toFile();
		for (String resource : List.of("bootstrap.min.css", "bootstrap-theme.min.css", "bootstrap.min.js", "jquery.min.js", "solrirel.js", "dashboard.css", "solrirel_logo.png")) {
			assertTrue(new File(files, resource).length() > 0, resource);
		}
	}

	@Test
	void headersAreEscapedAndMissingValuesNamed() throws Exception {
		// A single cell whose row key holds "<", whose column key holds "&", and whose value is
		// NaN.
		Matrix<String, String> table = new Matrix<>(List.of("a<b"), List.of("x&y"), new double[] { Double.NaN });
		File page = dir.resolve("escaped.html").toFile();

		new HtmlExportTask(result(table), page).exportHtml();

		String html = Files.readString(page.toPath(), StandardCharsets.UTF_8);
		assertTrue(html.contains("<th>a&lt;b</th>"));
		// The column header is matched only from its closing ">", so it may carry attributes; the
		// row header above is matched as a bare th element.
		assertTrue(html.contains(">x&amp;y</th>"));
		assertTrue(html.contains(">" + Translation.common_not_available.translation() + "</td>"));
	}
}
