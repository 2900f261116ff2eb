/*
 * Exercises the project workspace on a temporary folder. It covers creating projects and listing
 * their files by kind; renaming, copying and deleting a file with its settings file; pasting,
 * archiving, exporting and importing whole projects; attaching images to a model file; and
 * importing project folders from outside. Throughout, project and file names compare without
 * regard to case, and a taken name makes the job return null instead of a result.
 */
package com.solrirel.licensing.client2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.api.model.SemModelType;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.Attachment;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.LicenseStore;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.integrity.verify.ProjectFolder;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.resources.core.Project;
import com.solrirel.workspace.impl.ResourceCopier;

/**
 * The workspace jobs of the project explorer, on a real workspace folder.
 */
class WorkspaceJobsTest {

	@TempDir
	Path dir;

	/**
	 * Keeps the names in list order, so the assertions also check the order the workspace lists
	 * things in.
	 */
	private static List<String> names(List<? extends KeyStoreBase> items) {
		return items.stream().map(KeyStoreBase::getName).toList();
	}

	private Workspace projectWithFiles(Project workspace, String name) {
		// Every project starts with a data file and a PLS model file; the model's extension is
		// splsm, as the later listings show.
		Workspace project = workspace.createWorkspace(name);
		project.addStream("data.csv", new ByteArrayInputStream("a,b\n1,2\n".getBytes()));
		project.addStream("model." + SemModelType.PLS.getFileExtension(), new ByteArrayInputStream("<model/>".getBytes()));
		return project;
	}

	@Test
	void createProjectsAndListTheirFilesByKind() {
		Project workspace = new RootWorkspace(dir.toFile());
		Workspace project = projectWithFiles(workspace, "Survey");

		// Names compare without case: "survey" clashes with "Survey", and "SURVEY" finds it.
		assertNull(workspace.createWorkspace("survey"), "a taken name, in any case, makes no project");
		assertEquals(List.of("Survey"), names(workspace.getWorkspaces()));
		assertEquals(project, workspace.findProject("SURVEY"));
		// Data files and model files are listed apart, by kind.
		assertEquals(List.of("data.csv"), names(project.listTypes()));
		assertEquals(List.of("model.splsm"), names(project.listDocuments()));
		assertEquals(SemModelType.PLS, project.getDocument("model.splsm").getEditorType());
		assertTrue(project.getItem("data.csv") instanceof AppSettingsProvider);
	}

	@Test
	void renameDuplicateAndDeleteAFile() throws IOException {
		Project workspace = new RootWorkspace(dir.toFile());
		Workspace project = projectWithFiles(workspace, "P");
		Workspace other = workspace.createWorkspace("Q");
		Attachment data = project.getItem("data.csv");
		// A sidecar with the data file's name plus .settings. It is not listed as an item, but it
		// must follow the file through copy and delete.
		Files.writeString(new File(data.getFile().getPath() + ".settings").toPath(), "{}");

		data.setName("wave1.csv");
		// The renamed file is listed beside the model file in name order, and the settings file is
		// not among the items.
		assertEquals(List.of("model.splsm", "wave1.csv"), names(project.listItems()));

		// The copy into Q is named from the copy suffix. The refusal of the next copy to wave1.csv
		// shows that this name came out as wave1.csv.
		Attachment copy = data.copyTo(other, "wave1." + data.getCopySuffix());
		assertEquals(other, copy.getConfig());
		assertTrue(new File(copy.getFile().getPath() + ".settings").exists(), "the settings go with the copy");
		assertNull(data.copyTo(other, "wave1.csv"), "a taken name gives no copy");

		// Deleting the copy removes its settings file along with it.
		assertTrue(copy.delete());
		assertFalse(other.containsItem("wave1.csv"));
		assertFalse(new File(copy.getFile().getPath() + ".settings").exists());
	}

	@Test
	void pasteAProjectUnderANewName() throws IOException {
		Project workspace = new RootWorkspace(dir.toFile());
		Workspace project = projectWithFiles(workspace, "P");

		// The copier pastes P's items into a new project named Copy of P.
		Workspace copy = project.getCopier().copyInto("Copy of P", project);
		assertEquals(List.of("data.csv", "model.splsm"), names(copy.listItems()));
		// "copy of p" is taken in another case, so no second copy is made.
		assertNull(project.getCopier().copyInto("copy of p", project));
		assertEquals(List.of("Copy of P", "P"), names(workspace.getWorkspaces()));
	}

	@Test
	void archiveAndRestoreAProject() {
		Project workspace = new RootWorkspace(dir.toFile());
		Workspace project = projectWithFiles(workspace, "P");

		ProjectFolder archived = workspace.archive(project);
		assertEquals("P", archived.getName());
		assertTrue(workspace.getWorkspaces().isEmpty());
		// The archived project leaves the list of projects but still holds its name, so the
		// restore below must use another name, P_1.
		assertTrue(workspace.containsName("P"), "an archived project keeps its name taken");

		// Restoring creates a new project from the archive's data; deleting the archive then
		// empties the archived list.
		Workspace restored = archived.getParent().createChild("P_1", archived.getData());
		assertTrue(archived.delete());
		assertEquals(List.of("data.csv", "model.splsm"), names(restored.listItems()));
		assertTrue(workspace.getArchivedProjects().isEmpty());
	}

	@Test
	void exportAndImportAProjectArchive() {
		Project workspace = new RootWorkspace(dir.resolve("ws").toFile());
		Workspace project = projectWithFiles(workspace, "P");
		File zip = dir.resolve("P.zip").toFile();

		// The export writes a zip archive, and createChild builds a project from it in a second
		// workspace, just as it builds one from an archive's data on restore.
		assertTrue(workspace.export(project, zip));
		Project other = new RootWorkspace(dir.resolve("other").toFile());
		Workspace imported = other.createChild("Imported", zip);
		assertEquals(List.of("data.csv", "model.splsm"), names(imported.listItems()));
		assertNull(other.createChild("Imported", zip), "a taken name makes no project");
	}

	@Test
	void imagesHangOffAFileAndGoWithIt() throws IOException {
		Project workspace = new RootWorkspace(dir.resolve("ws").toFile());
		Workspace project = projectWithFiles(workspace, "P");
		ProjectDocument model = project.getDocument("model.splsm");
		File png = dir.resolve("chart.png").toFile();
		Files.writeString(png.toPath(), "png");

		// Importing the same image twice gives chart.png, then chart_1.png, and each import yields
		// a markdown image reference by its id.
		LicenseStore first = project.importChild(model, png);
		LicenseStore second = project.importChild(model, png);
		assertEquals("![](image:chart.png)", first.getSnippetText());
		assertEquals(List.of("chart.png", "chart_1.png"), project.listChildren(model).stream().map(LicenseStore::getId).toList());
		// Images hang off the model file and do not appear among the project's items, not even as
		// entries starting with a dot.
		assertFalse(project.listItems().stream().anyMatch(a -> a.getName().startsWith(".")), "images are no files of the project");

		// Deleting one image leaves the other; deleting the model file removes the images still
		// hanging off it.
		second.delete();
		assertEquals(1, project.listChildren(model).size());
		model.delete();
		assertTrue(project.listChildren(model).isEmpty());
	}

	@Test
	void importProjectFoldersFromElsewhere() throws IOException {
		Project workspace = new RootWorkspace(dir.resolve("ws").toFile());
		File folder = dir.resolve("elsewhere/Survey").toFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "data.csv").toPath(), "a\n1\n");
		Files.writeString(new File(folder, "data.csv.settings").toPath(), "{}");

		// as the Files menu's import of project folders does for each folder chosen
		Workspace imported = new ResourceCopier(workspace).copyInto(folder.getName(), new DataWorkspace(folder, workspace));
		assertEquals(List.of("data.csv"), names(imported.listItems()));
		assertTrue(new File(imported.getFile(), "data.csv.settings").exists());
		assertTrue(new File(folder, "data.csv").exists(), "the folder stays where it was");
		// The folder's name is now taken in another case, so a second import gives null.
		assertNull(new ResourceCopier(workspace).copyInto("survey", new DataWorkspace(folder, workspace)));
	}
}
