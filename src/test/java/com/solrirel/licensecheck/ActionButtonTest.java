/*
 * Builds an action button on the JavaFX thread around a stub menu action whose disabled condition
 * is a property the test can flip. It checks that the button follows that property, shows the
 * action's translated text, and runs the action when fired while enabled.
 */
package com.solrirel.licensecheck;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.FxTestSupport;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.RingColor;

class ActionButtonTest {

	@BeforeAll
	static void startToolkit() throws InterruptedException {
		FxTestSupport.startToolkit();
	}

	static class CountingAction extends MenuAction {
		/**
		 * Starts true, so the button must begin disabled; the test clears it to enable the button.
		 */
		final SimpleBooleanProperty busy = new SimpleBooleanProperty(true);
		/**
		 * Counts calls to execute, so firing the enabled button once must leave it at 1.
		 */
		int runs;

		@Override
		public void execute() {
			runs++;
		}

		@Override
		public BooleanExpression disabledProperty() {
			return busy;
		}

		@Override
		public LocalizedMessage getTranslationKey() {
			return Translation.common_setup;
		}

		@Override
		public Icon getIcon() {
			return Icon.SAVE;
		}

		@Override
		public Icon getRingIcon() {
			return Icon.withRing(getIcon(), RingColor.RING_07);
		}
	}

	@Test
	void buttonIsDisabledWhileTheActionsConditionHoldsAndRunsTheActionWhenEnabled() throws Exception {
		CountingAction action = new CountingAction();
		onFxThread(() -> {
			ActionButton button = new ActionButton(action);
			assertTrue(button.isDisabled());
			assertEquals(Translation.common_setup.translation(), button.getText());
			action.busy.set(false);
			assertFalse(button.isDisabled());
			button.fire();
			assertEquals(1, action.runs);
		});
	}

	/**
	 * Runs the check on the JavaFX application thread and waits up to 10 seconds for it. A failure
	 * there is caught and rethrown on the test thread, since an exception on the FX thread would
	 * not fail the JUnit test by itself.
	 */
	private static void onFxThread(Runnable check) throws Exception {
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				check.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		// Fails the test if the FX thread has not run the check within the timeout.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}
}
