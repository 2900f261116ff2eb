/*
 * Saves a handled result into a DataWorkspace project through ReportSession.saveReport, then opens
 * it again by handling the ProjectSession the project lists. The test checks that the file gets
 * the ".splsr" extension, that the session counts as saved, that the result and the listed session
 * point to the same file, and that reopening builds a new result that still holds the stored R²
 * value.
 */
package com.solrirel.license4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.core.report.model.ReportSection;
import com.solrirel.integrity.verify.ProjectSession;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing.client2.impl.DataWorkspace;
import com.solrirel.licensing9.Translation;

class SavedReportsTest {

	@Test
	void aResultSavedIntoAProjectOpensAgainFromTheProject(@TempDir Path directory) {
		ReportModel report = new ReportModel(AlgorithmType.PLS, "model");
		Matrix<String, String> rSquare = new Matrix<>(List.of("B"), List.of("R²"));
		// 0.42 at row B, column R² is the value traced through saving and reopening.
		rSquare.set(0, 0, 0.42);
		ReportSection.section(report, ReportType.QUALITY, Translation.ReportCommons_r_square).addItem(rSquare);
		ResultViewModel result = new ResultViewModel(AlgorithmType.PLS, "project", "model", "model.splsm", "data.csv",
				List.of(), Map.of("Complete", report));
		DataWorkspace project = new DataWorkspace(directory.toFile(), null);
		ReportSession session = new ReportSession();
		// The result must be handled before saveReport, which saves what the session holds.
		session.handle(result);

		// saveReport returns true when the file was written. The name given gets ".splsr"
		// appended.
		assertTrue(session.saveReport(project, "first run"));

		ProjectSession saved = project.listSessions().get(0);
		assertEquals("first run.splsr", saved.getName());
		assertTrue(session.savedProperty().get());
		assertEquals(saved.getFile(), result.getSavedReport().getFile());

		// handle also accepts a saved ProjectSession: it reads the file and shows the result it
		// holds.
		session.handle(saved);

		ResultViewModel reopened = session.getShownResult();
		assertNotSame(result, reopened);
		assertEquals(saved.getFile(), reopened.getSavedReport().getFile());
		// The value is reached through the selected group, its first QUALITY section and that
		// section's first table, at cell (0, 0).
		assertEquals(0.42, ((Number) reopened.getSelectedGroup().getItems(ReportType.QUALITY).get(0).listTables()
				.get(0).getValue(0, 0)).doubleValue(), 1e-12);
	}
}
