/*
 * Builds the result panel of a PLS model editor on the JavaFX thread and selects a result entry
 * that wraps a result view model with one complete report. It then collects the texts of every
 * labeled node under the panel. Each kind of result the view model offers must appear among those
 * texts. Firing the button with the translated open-full-report text must make the report session
 * show that same result object.
 */
package com.solrirel.licensing.actions;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.FxTestSupport;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.crypto.BundleTranslationLoader;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.jarverify.SmallPlsReport;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license4.Language;
import com.solrirel.license4.ReportEntry;
import com.solrirel.license4.ReportSession;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.licensing9.Translation;

/**
 * The results panel of the model editor on a calculated PLS result: it offers the kinds of
 * results to draw on the model, and opens the full report.
 */
class ResultPanelTest {

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("homeDirectory", java.nio.file.Files.createTempDirectory("solrirel-home").toString());
		// The English translations are applied before any panel is built, because the panel's
		// texts and the lookups below both go through translation().
		BundleTranslationLoader.getInstance().apply(Language.ENGLISH);
		FxTestSupport.startToolkit();
	}

	/**
	 * Walks the node tree depth-first through getChildrenUnmodifiable. It returns the node itself,
	 * if labeled, followed by every labeled descendant; a node with neither gives an empty list.
	 */
	private static List<Labeled> labels(Node node) {
		List<Labeled> found = new ArrayList<>();
		if (node instanceof Labeled labeled) {
			found.add(labeled);
		}
		if (node instanceof Parent parent) {
			parent.getChildrenUnmodifiable().forEach(child -> found.addAll(labels(child)));
		}
		return found;
	}

	@Test
	void theResultOffersItsKindsOfResultsAndOpensTheFullReport() throws Exception {
		ResultViewModel result = new ResultViewModel(AlgorithmType.PLS, "project", "model", "model.splsm", "data.csv",
				List.of(), Map.of("Complete", SmallPlsReport.calculate(15)));
		SimpleObjectProperty<ReportEntry> selected = new SimpleObjectProperty<>();

		List<String> texts = onFxThread(() -> {
			ResultPanel panel = new ResultPanel(ConnectionFactory.createContext(SemModelType.PLS), selected);
			// The panel is built before the entry is selected, so it must react to the change of
			// the selected property.
			selected.set(new ReportEntry(result));
			// The texts are taken before the button is fired, so they show the panel as the
			// selection left it.
			List<String> shown = labels(panel).stream().map(Labeled::getText).toList();
			labels(panel).stream().filter(l -> Translation.PathModelEditor_open_full_report.translation().equals(l.getText()))
					.map(Button.class::cast).findFirst().orElseThrow().fire();
			return shown;
		});

		assertFalse(result.getAvailableTypes().isEmpty());
		for (NavigationNodeType type : result.getAvailableTypes()) {
			assertTrue(texts.contains(type.getTranslationKey().translation()), type + " in " + texts);
		}
		// The session must show the very instance passed in.
		assertSame(result, ReportSession.getInstance().getShownResult());
	}
}
