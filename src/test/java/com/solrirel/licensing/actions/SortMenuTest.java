/*
 * Shows a stage on the JavaFX thread, runs the sort menu action against its scene, and finds the
 * context menu it opens among the showing windows. The menu's actionable items must be one per
 * sort order, in the enum's order, with only the current order checked. Firing one must set the
 * bound property to that order.
 */
package com.solrirel.licensing.actions;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.FxTestSupport;
import com.solrirel.api.model.IndicatorSortOrder2;

class SortMenuTest {

	@BeforeAll
	static void startToolkit() throws InterruptedException {
		FxTestSupport.startToolkit();
	}

	@Test
	void offersEverySortOrderMarksTheCurrentOneAndSetsTheChosenOne() throws Exception {
		// Starts at BY_NAME_ASC, so that entry alone must be checked.
		SimpleObjectProperty<IndicatorSortOrder2> sort = new SimpleObjectProperty<>(IndicatorSortOrder2.BY_NAME_ASC);
		onFxThread(() -> {
			Stage stage = new Stage();
			Scene scene = new Scene(new StackPane(), 200, 200);
			stage.setScene(scene);
			// A shown stage gives the context menu a window to open over.
			stage.show();
			try {
				new SortMenu(() -> scene, sort).execute();

				ContextMenu menu = Window.getWindows().stream().filter(ContextMenu.class::isInstance)
						.map(ContextMenu.class::cast).filter(ContextMenu::isShowing).findFirst().orElseThrow();
				// Only items with an action handler count, so items without one are left out of
				// the comparison with the enum.
				List<MenuItem> entries = menu.getItems().stream().filter(i -> i.getOnAction() != null)
						.collect(Collectors.toList());
				assertEquals(IndicatorSortOrder2.values().length, entries.size());
				List<Integer> checked = entries.stream().filter(i -> i instanceof CheckMenuItem c && c.isSelected())
						.map(entries::indexOf).collect(Collectors.toList());
				// The checked entry's index equals the enum ordinal, which is what lets the entry
				// for BY_INDEX_DESC be picked by its ordinal below.
				assertEquals(List.of(IndicatorSortOrder2.BY_NAME_ASC.ordinal()), checked);

				entries.get(IndicatorSortOrder2.BY_INDEX_DESC.ordinal()).fire();
				assertEquals(IndicatorSortOrder2.BY_INDEX_DESC, sort.get());
				// Hiding the menu and closing the stage keep later lookups in Window.getWindows()
				// from finding these windows.
				menu.hide();
			} finally {
				stage.close();
			}
		});
	}

	/**
	 * Runs the check on the FX application thread and keeps the first throwable in a one-element
	 * array. That throwable is rethrown on the test thread after the latch opens, and an await
	 * that times out after 10 seconds fails as well.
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
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}
}
