/*
 * Runs workspace jobs through the real main window. Menu entries are found by the action class
 * name kept in each MenuItem's user data, explorer rows are selected by name, and dialogs are
 * answered by callbacks queued before the action that opens them. All tests share one workspace
 * folder, opened in setup and held in the static workspace field. Tests that switch to another
 * folder put the first one back and refresh the field, so the tests that run after them still find
 * it. Nodes are only touched on the FX thread, through onFxThread or runLater.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrirel.ThDut9Ze6MafaTV.FilesExportEntry;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.Yl0VZYOzAAeDIAA.modelfactory.ModelInfo;
import com.solrirel.ThDut9Ze6MafaTV.FilesSaveAsEntry;
import com.solrirel.actions.NewWorkspaceAction;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.bootstrapping.SeedType;
import com.solrirel.calculation.task.CalculationTask;
import com.solrirel.common.view.fx.core.ModelVariant;
import com.solrirel.common.view.fx.core.ProjectCategory;
import com.solrirel.core.SeedGenerator;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.ReportServices;
import com.solrirel.integrity.verify.AppSettingsProvider;
import com.solrirel.integrity.verify.ProjectDocument;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license3.ExplorerPanel;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.license3.SampleProjectEntry;
import com.solrirel.license6.AlgorithmType;
import com.solrirel.license3.ProjectExplorerPane;
import com.solrirel.license4.ExplorerSelection;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.license.LicenseFeature;
import com.solrirel.licensing7.LicenseManagerHolder;
import com.solrirel.resources.core.Project;
import com.solrirel.ui.dialog.BaseDialog.DialogAction;
import com.solrirel.ui.dialog.NewModelFileDialog;

/**
 * The workspace jobs as the main window runs them: Files menu entries and the explorer tree, with
 * their dialogs answered as a user would.
 */
class WorkspaceMenuJobsTest {

	/**
	 * The workspace that is open; reassigned whenever a test switches folders and comes back.
	 */
	private static Project workspace;

	@BeforeAll
	static void startWindow() throws Exception {
		System.setProperty("homeDirectory", Files.createTempDirectory("solrirel-home").toString());
		File folder = Files.createTempDirectory("solrirel-workspace").toFile();
		FxTestSupport.startToolkit();
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
		// The folder is opened as the workspace before the main window shows, so the explorer
		// starts on it.
		workspace = onFxThread(() -> {
			Project opened = WorkspaceManager.current().open(folder);
			FxTestSupport.showMainWindow();
			return opened;
		});
	}

	/** Answers the next dialog that opens, once it shows. */
	static void answerNextDialog(Consumer<DialogPane> answer) {
		// Takes the first showing window whose root is a DialogPane, so a dialog already open gets
		// the answer; while none shows, the task queues itself again and keeps retrying on the FX
		// thread until the dialog opened by the action fired next appears.
		Platform.runLater(() -> {
			DialogPane pane = Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
					.filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
			if (pane == null) {
				answerNextDialog(answer);
			} else {
				answer.accept(pane);
			}
		});
	}

	/** Types a name into the dialog's name field and presses the given button. */
	static Consumer<DialogPane> name(String name, DialogAction button) {
		// The name goes into the first node with the text-field style class in the pane.
		return pane -> {
			((TextField) pane.lookup(".text-field")).setText(name);
			press(pane, button.getButtonType());
		};
	}

	static void press(DialogPane pane, ButtonType type) {
		javafx.scene.control.Button button = (javafx.scene.control.Button) pane.lookupButton(type);
		// A disabled button means the dialog refused the input, as save does while the typed name
		// is already taken.
		if (button.isDisable()) {
			// leaves the test's wait with a failure rather than an open dialog
			pane.getScene().getWindow().hide();
			throw new AssertionError(type.getText() + " is disabled");
		}
		button.fire();
	}

	/** The entries of the main menu bar that run actions of the given class. */
	static List<MenuItem> menuEntries(String actionClass) {
		// Only the direct items of each menu are searched; entries nested in submenus are not
		// reached.
		MenuBar bar = (MenuBar) SolriRelApplication.getScene().lookup(".menu-bar");
		return bar.getMenus().stream().flatMap(menu -> menu.getItems().stream())
				.filter(item -> actionClass.equals(item.getUserData())).toList();
	}

	static MenuItem menuEntry(String actionClass) {
		// The first entry for the class; an AssertionError naming the class stands in for a
		// missing entry.
		return menuEntries(actionClass).stream().findFirst().orElseThrow(() -> new AssertionError("no menu entry " + actionClass));
	}

	/** Fires a menu entry that must be enabled. */
	static void fire(String actionClass) throws Exception {
		onFxThread(() -> {
			MenuItem item = menuEntry(actionClass);
			assertFalse(item.isDisable(), actionClass + " is enabled");
			item.fire();
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	static TreeView<KeyStoreBase> tree() {
		// The explorer's tree is found by its CSS class; the cast is unchecked because lookup
		// returns a plain Node.
		return (TreeView<KeyStoreBase>) ExplorerPanel.getInstance().lookup(".tree-view");
	}

	/** Selects the items of the explorer tree with the given names, projects and their files. */
	static void select(String... names) throws Exception {
		onFxThread(() -> {
			// Expands everything first because getExpandedItemCount and getTreeItem only cover
			// visible rows. Every row whose name matches is selected, so names given together add
			// to one selection, and a project and a file that share a name would both be selected.
			ExplorerPanel.getInstance().expandAll();
			tree().getSelectionModel().clearSelection();
			for (String name : names) {
				for (int row = 0; row < tree().getExpandedItemCount(); row++) {
					TreeItem<KeyStoreBase> item = tree().getTreeItem(row);
					if (item.getValue() != null && name.equals(item.getValue().getName())) {
						tree().getSelectionModel().select(item);
					}
				}
			}
			return null;
		});
	}

	static List<String> treeNames() throws Exception {
		return onFxThread(() -> {
			ExplorerPanel.getInstance().expandAll();
			List<String> names = new java.util.ArrayList<>();
			for (int row = 0; row < tree().getExpandedItemCount(); row++) {
				KeyStoreBase value = tree().getTreeItem(row).getValue();
				// The archive folder's item has no value, so it is listed under
				// Project.ARCHIVE_FOLDER.
				names.add(value == null ? Project.ARCHIVE_FOLDER : value.getName());
			}
			return names;
		});
	}

	@Test
	void projectsAndModelFilesAreMadeRenamedCopiedArchivedAndRestoredFromTheMenus() throws Exception {
		// create a project: the explorer shows it selected
		answerNextDialog(name("Study", DialogAction.create));
		fire("CreateProjectAction");
		Workspace study = workspace.findProject("Study");
		assertNotNull(study);
		assertTrue(study.getFile().isDirectory());
		// The new project also becomes the explorer's choice.
		assertEquals(study, ExplorerSelection.getInstance().getChoice());

		// a new model file of each model type, each opened in the model editor
		for (SemModelType type : SemModelType.activeValues()) {
			// the dialog offers the project the explorer's selection lies in
			select("Study");
			answerNextDialog(name("m_" + type.name().toLowerCase(), DialogAction.save));
			onFxThread(() -> {
				// the Files menu holds one entry per model type, in the order of the types
				MenuItem entry = menuEntries("ModelTypeEntry").get(type.ordinal());
				assertFalse(entry.isDisable());
				entry.fire();
				return null;
			});
			// The expected file is m_ plus the lower-case type name plus the type's own extension;
			// for PLS that is m_pls with the PLS extension.
			String file = "m_" + type.name().toLowerCase() + "." + type.getFileExtension();
			assertTrue(study.containsItem(file), file);
			assertEquals(ToolbarItem.MODEL_EDITOR, ReportSession.getInstance().getCurrentItem());
			assertEquals(type, study.getDocument(file).getEditorType());
			// Returns to the project explorer before the next model type is made.
			onFxThread(() -> {
				ReportSession.getInstance().open(ToolbarItem.PROJECT_EXPLORER);
				return null;
			});
		}
		String pls = "m_pls." + SemModelType.PLS.getFileExtension();
		assertTrue(treeNames().contains(pls));

		// collapse all and expand all from the explorer's context menu
		List<MenuItem> context = onFxThread(() -> tree().getContextMenu().getItems());
		onFxThread(() -> {
			context.get(context.size() - 1).fire();
			return null;
		});
		assertFalse(onFxThread(() -> tree().getRoot().getChildren().get(0).isExpanded()));
		onFxThread(() -> {
			context.get(context.size() - 2).fire();
			return null;
		});
		assertTrue(onFxThread(() -> tree().getRoot().getChildren().get(0).isExpanded()));

		// rename a file from the explorer: F2
		select(pls);
		answerNextDialog(name("renamed", DialogAction.save));
		onFxThread(() -> {
			// F2 on the tree opens the rename dialog for the selected file; only the name part is
			// typed, and the extension is kept.
			tree().fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
					javafx.scene.input.KeyCode.F2, false, false, false, false));
			return null;
		});
		String renamed = "renamed." + SemModelType.PLS.getFileExtension();
		assertTrue(study.containsItem(renamed));
		assertTrue(treeNames().contains(renamed));

		// duplicate it
		select(renamed);
		answerNextDialog(name("twin", DialogAction.save));
		fire("DuplicateResourceAction");
		assertTrue(study.containsItem("twin." + SemModelType.PLS.getFileExtension()));

		// copy the project and paste it under another name
		select("Study");
		// Copy opens no dialog, so the answer is queued only before paste.
		fire("CopyAction");
		answerNextDialog(name("Study copy", DialogAction.save));
		fire("PasteResourceAction");
		Workspace copy = workspace.findProject("Study copy");
		assertNotNull(copy);
		// The copy holds as many items as the original project.
		assertEquals(study.listItems().size(), copy.listItems().size());
		assertTrue(treeNames().contains("Study copy"));

		// archive the copy, then restore it
		select("Study copy");
		// The close entry's dialog offers archive or delete; this time archive is chosen.
		answerNextDialog(pane -> press(pane, DialogAction.archiveProject.getButtonType()));
		fire("FilesCloseEntry");
		assertEquals(null, workspace.findProject("Study copy"));
		assertEquals(1, workspace.getArchivedProjects().size());
		assertTrue(treeNames().contains(Project.ARCHIVE_FOLDER));
		// The archived project is still shown under the archive folder, and selecting it there
		// fills the selection's folders before restore runs.
		select("Study copy");
		assertFalse(ExplorerSelection.getInstance().getFolders().isEmpty());
		fire("RestoreProjectAction");
		assertTrue(workspace.getArchivedProjects().isEmpty());
		assertNotNull(workspace.findProject("Study copy"), "the restored project keeps its name");
		// Two projects again: Study and the restored copy.
		assertEquals(2, workspace.getWorkspaces().size());

		// delete a project for good
		Workspace restored = workspace.getWorkspaces().stream().filter(w -> w != study && !w.getName().equals("Study"))
				.findFirst().orElseThrow();
		select(restored.getName());
		answerNextDialog(pane -> press(pane, DialogAction.deleteProject.getButtonType()));
		fire("FilesCloseEntry");
		// Delete removes the project's folder from disk, not just from the workspace list.
		assertFalse(restored.getFile().exists());
		assertEquals(List.of("Study"), workspace.getWorkspaces().stream().map(KeyStoreBase::getName).toList());
	}

	/** Files > new path model into the project Unsaved: the name typed, then the question, where one comes, answered. */
	static void newPathModel(String name, com.solrirel.licensing9.Translation answer) throws Exception {
		// The answer types the name and saves, and only then hands the reply to
		// EditorPathTest.answerQuestion for the unsaved-changes question that may follow; null
		// means no question is expected.
		select("Unsaved");
		answerNextDialog(pane -> {
			name(name, DialogAction.save).accept(pane);
			if (answer != null) {
				EditorPathTest.answerQuestion(answer);
			}
		});
		onFxThread(() -> {
			menuEntries("ModelTypeEntry").get(SemModelType.PLS.ordinal()).fire();
			return null;
		});
	}

	@Test
	void aNewModelOverUnsavedChangesAsksCancelMakesNoFileNoDropsTheChanges() throws Exception {
		answerNextDialog(name("Unsaved", DialogAction.create));
		fire("CreateProjectAction");
		Workspace project = workspace.findProject("Unsaved");
		String ext = "." + SemModelType.PLS.getFileExtension();
		newPathModel("first", null);
		ModelEditorPane pane = ModelEditorPane.getInstance();
		// Dropping A into the editor gives it unsaved changes, which isBusy reports.
		onFxThread(() -> CalculationPathTest.drop(pane.getEditorContext(), SemModelType.PLS.behavior(), "A", 100, List.of()));
		assertTrue(pane.isBusy());

		// Cancel at the question: no file is made, and the editor keeps the first model with its
		// changes.
		newPathModel("second", com.solrirel.licensing9.Translation.common_cancel);
		assertFalse(project.containsItem("second" + ext), "cancel: no new model file");
		assertEquals("first" + ext, pane.getModel().getOwner().getName());
		assertTrue(pane.isBusy(), "cancel: the changes stay");

		// No at the question: the changes are dropped and the second model opens, while the first
		// model's file keeps no variables.
		newPathModel("second", com.solrirel.licensing9.Translation.common_no);
		assertEquals("second" + ext, pane.getModel().getOwner().getName());
		assertTrue(ModelFileService.getInstance().load(new File(project.getFile(), "first" + ext).toPath()).getVariables().isEmpty(),
				"no: the first model's file as it was");
	}

	@Test
	void aModelTypeTheLicenceDeniesCannotBeCreated() throws Exception {
		// The shared workspace folder, reopened in finally.
		File first = workspace.getDirectory();
		File other = Files.createTempDirectory("solrirel-denied").toFile();
		new File(other, "Denied").mkdirs();
		onFxThread(() -> WorkspaceManager.current().open(other));
		Workspace denied = WorkspaceManager.current().workspaceProperty().get().findProject("Denied");
		// Denies PLS and CB and allows every other feature; finally puts the allowing registry and
		// the first workspace back, whatever the outcome.
		LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry() {
			@Override
			public boolean isAllowed(LicenseFeature feature) {
				return feature != LicenseFeature.PLS && feature != LicenseFeature.CB;
			}
		});
		try {
			// Files > new path model opens the locked-feature dialog instead of the new-model dialog
			select("Denied");
			List<String> titles = new java.util.ArrayList<>();
			// The dialog's window title records which dialog opened, and the dialog is then closed
			// without an answer.
			answerNextDialog(pane -> {
				titles.add(((Stage) pane.getScene().getWindow()).getTitle());
				pane.getScene().getWindow().hide();
			});
			onFxThread(() -> {
				menuEntries("ModelTypeEntry").get(SemModelType.PLS.ordinal()).fire();
				return null;
			});
			assertEquals(List.of(com.solrirel.licensing9.Translation.LockedFeatureDialog_feature_locked.translation()), titles);

			// the new-model dialog given the denied type does not save it
			boolean[] saveDisabled = new boolean[1];
			// A one-element array lets the callback hand the button state back to the test.
			answerNextDialog(pane -> {
				saveDisabled[0] = pane.lookupButton(DialogAction.save.getButtonType()).isDisable();
				pane.getScene().getWindow().hide();
			});
			// Built directly in the denied project with PLS preselected; its save button must be
			// disabled, and the project stays empty.
			onFxThread(() -> new NewModelFileDialog(denied, SemModelType.activeValues(), SemModelType.PLS).show());
			assertTrue(saveDisabled[0]);
			assertTrue(denied.listItems().isEmpty());
		} finally {
			LicenseManagerHolder.register(new FxTestSupport.AllowingRegistry());
			onFxThread(() -> WorkspaceManager.current().open(first));
			workspace = WorkspaceManager.current().workspaceProperty().get();
		}
	}

	@Test
	void aRecentWorkspaceOpensFromTheWelcomePage() throws Exception {
		File first = workspace.getDirectory();
		File other = Files.createTempDirectory("solrirel-other").toFile();
		new File(other, "Elsewhere").mkdirs();
		// Opening another folder that holds a project Elsewhere puts the first folder behind it in
		// the recent list.
		onFxThread(() -> WorkspaceManager.current().open(other));
		assertTrue(treeNames().contains("Elsewhere"));

		onFxThread(() -> {
			Button recent = (Button) ProjectExplorerPane.getInstance().lookupAll(".button").stream()
					.filter(b -> com.solrirel.licensing9.Translation.ProjectExplorer_recent_workspaces.translation()
							.equals(((Button) b).getText()))
					.findFirst().orElseThrow();
			recent.fire();
			// the menu lists the workspaces used, the last one first
			ContextMenu menu = (ContextMenu) Window.getWindows().stream()
					.filter(w -> w instanceof ContextMenu && w.isShowing() && ((ContextMenu) w).getStyleClass().contains("menu-builder"))
					.findFirst().orElseThrow();
			// Index 0 is the workspace used last, the one open now, so index 1 is the shared
			// folder.
			menu.getItems().get(1).fire();
			// Hidden, so the popup does not carry over into later tests.
			menu.hide();
			return null;
		});
		// Refreshed from the manager, because the menu entry reopened the shared folder.
		workspace = WorkspaceManager.current().workspaceProperty().get();
		assertEquals(first, workspace.getDirectory());
		assertFalse(treeNames().contains("Elsewhere"));
	}

	@Test
	void aNewWorkspaceFolderIsMadeAndAProjectGoesThroughAnArchiveIntoIt() throws Exception {
		File first = workspace.getDirectory();
		// the step after the folder picker of the welcome page: a missing folder is made
		File chosen = new File(Files.createTempDirectory("solrirel-chosen").toFile(), "New workspace");
		onFxThread(() -> {
			new NewWorkspaceAction().open(chosen);
			return null;
		});
		Project made = WorkspaceManager.current().workspaceProperty().get();
		assertEquals(chosen.getAbsoluteFile(), made.getDirectory());
		assertTrue(chosen.isDirectory());
		// a folder that can't be made is refused with a message, the workspace stays
		File blocker = new File(chosen.getParentFile(), "a file");
		Files.writeString(blocker.toPath(), "x");
		answerNextDialog(pane -> {
			assertTrue(pane.getScene().getWindow().isShowing());
			press(pane, ButtonType.OK);
		});
		onFxThread(() -> {
			new NewWorkspaceAction().open(new File(blocker, "inside"));
			return null;
		});
		assertEquals(made, WorkspaceManager.current().workspaceProperty().get());

		// export a project with its files into an archive from the Files menu's entry
		answerNextDialog(name("Survey", DialogAction.create));
		fire("CreateProjectAction");
		Workspace project = made.findProject("Survey");
		// The files are written straight into the project's folder, without dialogs.
		project.addStream("data.csv", new java.io.ByteArrayInputStream("a,b\n1,2\n".getBytes()));
		String model = "m." + SemModelType.PLS.getFileExtension();
		project.addStream(model, new java.io.ByteArrayInputStream("<model/>".getBytes()));
		select("Survey");
		File archive = new File(chosen.getParentFile(), "Survey.zip");
		onFxThread(() -> {
			// exportTo is the step after the file chooser; it writes the selected project, Survey,
			// into the archive.
			new FilesExportEntry().exportTo(archive);
			return null;
		});
		assertTrue(archive.isFile());

		// import it back: the name dialog proposes the file's name, taken, so another is typed
		answerNextDialog(pane -> {
			// The proposed name Survey is already taken, so save starts disabled until another
			// name is typed.
			assertEquals("Survey", ((TextField) pane.lookup(".text-field")).getText());
			assertTrue(pane.lookupButton(DialogAction.save.getButtonType()).isDisable());
			name("Survey again", DialogAction.save).accept(pane);
		});
		onFxThread(() -> {
			new FilesSaveAsEntry().importFiles(List.of(archive));
			return null;
		});
		Workspace imported = made.findProject("Survey again");
		assertNotNull(imported);
		// Sorting lets the imported names be compared with the two written files whatever order
		// they are listed in.
		assertEquals(List.of("data.csv", model), imported.listItems().stream().map(KeyStoreBase::getName).sorted().toList());
		assertEquals("<model/>", Files.readString(new File(imported.getFile(), model).toPath()));
		assertTrue(treeNames().contains("Survey again"));

		// Reopens the shared folder and stores it back in workspace for the tests that follow.
		workspace = onFxThread(() -> WorkspaceManager.current().open(first));
	}

	@Test
	void everySampleLinkOfTheWelcomePagePutsItsProjectIntoTheWorkspaceAndItsModelsCalculate() throws Exception {
		List<SampleProjectEntry> links = onFxThread(() -> SolriRelApplication.getScene().getRoot().lookupAll(".hyperlink").stream()
				.filter(SampleProjectEntry.class::isInstance).map(SampleProjectEntry.class::cast).toList());
		// One sample link per ModelVariant on the welcome page.
		assertEquals(ModelVariant.values().length, links.size());
		for (SampleProjectEntry link : links) {
			Workspace project = onFxThread(() -> {
				link.fire();
				// The link's text is also the name of the project it adds.
				return ReportServices.getInstance().getProjectManager().findProject(link.getText());
			});
			assertNotNull(project, link.getText());
			// The project's first listed type supplies the data, which must hold at least one
			// case.
			AppSettingsProvider data = project.listTypes().get(0);
			assertTrue(data.getResources().getNumberOfCases() > 0);
			ModelVariant variant = Arrays.stream(ModelVariant.values()).filter(v -> v.getLabel().translation().equals(link.getText())).findFirst().orElseThrow();
			List<ProjectDocument> models = project.listDocuments();
			// Only MULTI variants hold more than one model file.
			assertEquals(variant.getCategory() == ProjectCategory.MULTI, models.size() > 1, link.getText());
			for (ProjectDocument file : models) {
				// as the model editor opens it on its data file, then the Calculate menu's first entry with the default settings
				ModelDocument model = ModelFileService.getInstance().load(file.getFile().toPath());
				model.setOwner(file);
				// Binds the model to the data's valid indicators, keyed by name, then refreshes so
				// that validity reflects the binding.
				model.bindSettings(data.getSettings().getValidIndicators().stream().collect(Collectors.toMap(IndicatorDetails::getName, Function.identity())));
				model.refreshAll(true);
				assertTrue(model.isValid(), file.getName());
				// Logistic regression and the NCA variants get their own algorithms; every other
				// variant takes the first AlgorithmType whose editor type matches the model's.
				AlgorithmType algorithm = variant == ModelVariant.LOGISTIC_REGRESSION ? AlgorithmType.LOGISTIC_REGRESSION
						: variant.name().startsWith("NCA") ? AlgorithmType.NECESSARY_CONDITION_ANALYSIS
						: Arrays.stream(AlgorithmType.values()).filter(a -> a.getEditorType() == model.getEditorType()).findFirst().orElseThrow();
				// One seed generator per SeedType, default model file settings, and an empty list
				// as the last argument.
				ModelInfo info = new ModelInfo(algorithm, model, Arrays.stream(SeedType.values()).collect(Collectors.toMap(Function.identity(), SeedGenerator::new)),
						file, new ModelFileSettings(), file.getName(), data, data.getSettings(), List.of());
				CalculationTask task = new CalculationTask(info);
				// run executes the calculation on this thread; a null result fails and reports the
				// file, the algorithm and the adapter's messages.
				task.run();
				assertNotNull(task.get(), () -> file.getName() + " " + algorithm + " " + info.getAdapter().getMessages());
			}
		}
	}
}
