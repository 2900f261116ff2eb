package com.solrirel.calculation.task;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.FxTestSupport;
import com.solrirel.license6.ModelError;
import com.solrirel.license6.UniqueIdHolder;
import com.solrirel.licensing9.Translation;

import javafx.scene.layout.VBox;

class ProgressDialogTest {

	@BeforeAll
	static void startToolkit() throws Exception {
		Translation.fillMissingTranslationsWithDefaultValues();
		FxTestSupport.startToolkit();
	}

	/** The rows on screen follow the messages: a removed step and a reset log take their rows along. */
	@Test
	void removedMessagesLeaveTheProgressPane() throws Exception {
		MessageLog log = new MessageLog();
		VBox box = onFxThread(() -> {
			ProgressDialog dialog = new ProgressDialog(log);
			return (VBox) dialog.new MessageLogPane(log.getMessages(), named -> {}).getContent();
		});
		log.addWarning(Translation.common_info);
		log.addMessage(new TaskStep(new UniqueIdHolder(), Translation.AlgorithmDialog_progress.translation(), 10));
		log.addError(ModelError.OUT_OF_MEMORY);
		// the warning, the step, and the error with its info button
		assertEquals(4, onFxThread(() -> box.getChildren().size()));

		log.removeItem(Translation.AlgorithmDialog_progress);
		onFxThread(() -> null);
		assertEquals(3, onFxThread(() -> box.getChildren().size()));

		// a new run clears the log off the FX thread
		log.reset();
		assertEquals(0, onFxThread(() -> box.getChildren().size()));
	}
}
