/*
 * Exercises ReportSession's list of calculated results and its two display panels, using results
 * that each hold one empty report. handle adds a result to the entries and shows it, and discard
 * removes an entry. showFirst and showSecond fill the two panels, and once synchronized navigation
 * is on, a selection in the first panel moves the second.
 */
package com.solrirel.license4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.solrirel.license.core.ActionRef;
import com.solrirel.license.core.ReportModel;
import com.solrirel.license.core.ReportType;
import com.solrirel.license.core.ResultViewModel;
import com.solrirel.license6.AlgorithmType;

class ReportSessionResultsTest {

	private static ResultViewModel result() {
		return new ResultViewModel(AlgorithmType.PLS, "project", "model", "model.splsm", "data.csv", List.of(),
				Map.of("Complete", new ReportModel(AlgorithmType.PLS, "model")));
	}

	@Test
	void aCalculatedResultIsListedOnceShownAndCanBeDiscarded() {
		ReportSession session = new ReportSession();
		ResultViewModel first = result();
		ResultViewModel second = result();

		session.handle(first);
		session.handle(second);
		// Handling the same instance again adds no entry; it only shows that result once more.
		session.handle(first);

		assertEquals(2, session.getEntries().size());
		// The newest entry is first: second was handled after first, so it sits at index 0.
		assertSame(second, session.getEntries().get(0).getProject());
		assertSame(first, session.getShownResult());
		assertFalse(session.savedProperty().get());

		// Index 1 holds first, the result on display, so discarding it leaves nothing shown.
		session.discard(session.getEntries().get(1));

		assertEquals(1, session.getEntries().size());
		assertNull(session.getShownResult());
	}

	@Test
	void theSecondPanelFollowsTheFirstWhileNavigationIsSynchronized() {
		ReportSession session = new ReportSession();
		ResultViewModel first = result();
		ResultViewModel second = result();
		session.showFirst(first);
		session.showSecond(second);
		ActionRef quality = new ActionRef(ReportType.QUALITY, 1);

		first.setSelection(new ActionRef(ReportType.FINAL, 0));
		// Without synchronization, the second panel's position stays null.
		assertNull(second.positionProperty().get());

		session.synchronizedNavigationProperty().set(true);
		first.setSelection(quality);

		// Once synchronization is on, the first panel's selection becomes the target of the
		// second's position.
		assertEquals(quality, second.positionProperty().get().getTarget());
		assertTrue(session.syncAvailableProperty().get());
	}
}
