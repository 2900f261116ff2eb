/*
 * Builds a real workspace in a temporary folder with projects and files, hands lists of its items
 * to ExplorerSelection.setTags, and checks which flags and getters follow. Each setTags call
 * replaces the previous selection, since the second test reuses one instance for three different
 * selections. The flags checked are the ones the explorer's actions depend on.
 */
package com.solrirel.license4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.client2.impl.RootWorkspace;
import com.solrirel.resources.core.Project;

/**
 * What the explorer's selection enables: copy and paste, rename, duplicate and restore rest on it.
 */
class ExplorerSelectionTest {

	@TempDir
	Path dir;

	@Test
	void oneSelectedFileIsTheProfileAndItsProjectTheActiveChoice() {
		Project workspace = new RootWorkspace(dir.toFile());
		Workspace project = workspace.createWorkspace("P");
		// A one-column CSV with header "a" and one row. Only its presence matters, so that getItem
		// can return the file.
		project.addStream("data.csv", new ByteArrayInputStream("a\n1\n".getBytes()));
		Attachment data = project.getItem("data.csv");
		ExplorerSelection selection = new ExplorerSelection();

		// A single data file: it is editable but not active, and it counts as the profile.
		selection.setTags(List.of(data));

		assertTrue(selection.editableProperty().get());
		assertFalse(selection.activeProperty().get());
		assertTrue(selection.profileSelectedProperty().get());
		assertEquals(data, selection.getProfile());
		assertEquals(data, selection.getDataFile());
		// The file's own project becomes the active choice, even though only the file was
		// selected.
		assertEquals(project, selection.getActiveChoice());
	}

	@Test
	void projectsFilesAndArchivedProjectsEachEnableTheirOwnActions() {
		Project workspace = new RootWorkspace(dir.toFile());
		Workspace a = workspace.createWorkspace("A");
		Workspace b = workspace.createWorkspace("B");
		a.addStream("m.splsm", new ByteArrayInputStream("m".getBytes()));
		// archive turns project B into a ProjectFolder, and that folder is what gets selected
		// next.
		ProjectFolder archived = workspace.archive(b);
		ExplorerSelection selection = new ExplorerSelection();

		// A single project is active and is itself the active choice.
		selection.setTags(List.of(a));
		assertTrue(selection.activeProperty().get());
		assertTrue(selection.choiceSelectedProperty().get());
		assertEquals(a, selection.getActiveChoice());

		selection.setTags(List.of(archived));
		assertTrue(selection.onlyFoldersSelectedProperty().get());
		assertEquals(List.of(archived), selection.getFolders());
		// An archived project offers only folder actions, not the active state a live project has.
		assertFalse(selection.activeProperty().get());

		// a project and one of its files together: neither copy of files nor of projects
		selection.setTags(List.of(a, a.getItem("m.splsm")));
		assertFalse(selection.activeProperty().get());
		assertFalse(selection.editableProperty().get());
		// A mixed selection has no single active choice, while selectedProperty still reports that
		// something is selected.
		assertNull(selection.getActiveChoice());
		assertTrue(selection.selectedProperty().get());
	}
}
