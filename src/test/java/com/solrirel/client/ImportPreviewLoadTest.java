/*
 * Checks that reading a spreadsheet again through the preview's InfoProvider keeps the label,
 * scale type and selection given to columns after the first read. InfoProvider is run as a JavaFX
 * worker: load starts it on the FX thread, listens for its state, and hands the result or the
 * failure back through a CompletableFuture that the test thread waits on. The second read receives
 * the first read's items, which is how the earlier choices reach it.
 */
package com.solrirel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.FxTestSupport;
import com.solrirel.api.settings.ScaleType;

class ImportPreviewLoadTest {

	@TempDir
	File dir;

	@BeforeAll
	static void startFx() throws InterruptedException {
		// The JavaFX toolkit must be running before Platform.runLater can be used.
		FxTestSupport.startToolkit();
	}

	private static List<ZentitleProvider> load(InfoProvider service) throws Exception {
		CompletableFuture<List<ZentitleProvider>> result = new CompletableFuture<>();
		// The worker is started on the FX application thread, as JavaFX requires.
		Platform.runLater(() -> {
			// The listener is added before start(), so a quick success or failure cannot pass
			// unseen.
			service.stateProperty().addListener((o, old, state) -> {
				if (state == Worker.State.SUCCEEDED) {
					result.complete(service.getValue());
				} else if (state == Worker.State.FAILED) {
					result.completeExceptionally(service.getException());
				}
			});
			service.start();
		});
		// Waits at most 20 seconds; a failed worker arrives as an ExecutionException and a stalled
		// one as a TimeoutException.
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	void aNewReadKeepsTheChoicesMadeOnTheColumnsBefore() throws Exception {
		File file = new File(dir, "preview.xlsx");
		try (OutputStream os = new FileOutputStream(file)) {
			Workbook workbook = new Workbook(os, "test", "1.0");
			Worksheet sheet = workbook.newWorksheet("Data");
			sheet.value(0, 0, "q1");
			// The "empty" column gets a header but no values in any row.
			sheet.value(0, 1, "empty");
			sheet.value(0, 2, "q2");
			for (int r = 1; r <= 4; r++) {
				sheet.value(r, 0, r);
				// Column q2 holds r % 2, so the values are 1, 0, 1, 0.
				sheet.value(r, 2, r % 2);
			}
			workbook.finish();
		}
		ExcelTableSource source = new ExcelTableSource(file, new SimpleStringProperty(), FXCollections.observableArrayList(),
				new SimpleStringProperty());
		source.load();

		// The third argument holds the items of an earlier read; it is empty on the first.
		List<ZentitleProvider> first = load(new InfoProvider(source, true, List.of(), null));
		// a column without any value starts left out of the import
		assertTrue(first.get(0).isSelected());
		assertFalse(first.get(1).isSelected());
		// Changes made between the reads that the second read must carry over.
		first.get(0).setLabel("item 1");
		first.get(2).setType(ScaleType.ORDINAL);

		List<ZentitleProvider> again = load(new InfoProvider(source, true, first, null));
		assertEquals("item 1", again.get(0).getLabel());
		assertEquals(ScaleType.ORDINAL, again.get(2).getType());
		assertFalse(again.get(1).isSelected());
	}
}
