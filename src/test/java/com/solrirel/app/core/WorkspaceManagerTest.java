/*
 * Drives WorkspaceManager against a LicenseManager2 preferences file kept in the test's temporary
 * folder. Each test opens workspaces through one manager, and some then build a second manager
 * over the same file and call restore to see what the first one saved. Together the tests cover
 * the order of the recent list, duplicates, making missing folders, skipping folders that have
 * since gone, and the cap on the list's length.
 */
package com.solrirel.app.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.crypto.LicenseManager2;

/**
 * Choosing a workspace folder and the recent workspaces.
 */
class WorkspaceManagerTest {

	@TempDir
	Path dir;

	/**
	 * Each call builds a new LicenseManager2 over the same preferences.json, so a manager made
	 * later reads whatever an earlier one wrote there.
	 */
	private LicenseManager2 preferences() {
		return new LicenseManager2(dir.resolve("preferences.json").toFile());
	}

	@Test
	void openedWorkspacesComeFirstInTheRecentListOnceAndAreRemembered() {
		File a = dir.resolve("a").toFile();
		File b = dir.resolve("b").toFile();
		LicenseManager2 preferences = preferences();
		WorkspaceManager manager = new WorkspaceManager(preferences);

		manager.open(a);
		manager.open(b);
		// Opening a again moves it back to the front, so the expected list is a, b, with no second
		// entry for a.
		manager.open(a);

		assertTrue(a.isDirectory(), "a missing folder is made");
		// The expected values are absolute files because the manager is expected to hold workspace
		// folders in that form.
		assertEquals(a.getAbsoluteFile(), manager.workspaceProperty().get().getDirectory());
		assertEquals(List.of(a.getAbsoluteFile(), b.getAbsoluteFile()), manager.recentWorkspaces());

		// This simulates a restart with fresh objects: only the preferences file carries state
		// over, and restore must reopen the last workspace and rebuild the recent list.
		WorkspaceManager restarted = new WorkspaceManager(new LicenseManager2(dir.resolve("preferences.json").toFile()));
		restarted.restore();
		assertEquals(a.getAbsoluteFile(), restarted.workspaceProperty().get().getDirectory());
		assertEquals(List.of(a.getAbsoluteFile(), b.getAbsoluteFile()), restarted.recentWorkspaces());
	}

	@Test
	void aRememberedWorkspaceThatIsGoneIsNotOpened() {
		File gone = dir.resolve("gone").toFile();
		WorkspaceManager manager = new WorkspaceManager(preferences());
		manager.open(gone);
		// The folder is recorded first and deleted afterwards, so restore meets a remembered path
		// that no longer exists and must leave the workspace property null.
		gone.delete();

		WorkspaceManager restarted = new WorkspaceManager(preferences());
		restarted.restore();
		assertNull(restarted.workspaceProperty().get());
	}

	@Test
	void theRecentListKeepsThirtyWorkspaces() {
		WorkspaceManager manager = new WorkspaceManager(preferences());
		// Opens w0 to w31 in turn; the list must be cut to MAX_RECENT entries, with the newest,
		// w31, at index 0.
		for (int i = 0; i < 32; i++) {
			manager.open(dir.resolve("w" + i).toFile());
		}
		assertEquals(WorkspaceManager.MAX_RECENT, manager.recentWorkspaces().size());
		assertEquals(dir.resolve("w31").toFile().getAbsoluteFile(), manager.recentWorkspaces().get(0));
	}
}
