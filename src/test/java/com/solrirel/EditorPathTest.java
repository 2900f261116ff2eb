package com.solrirel;

import static com.solrirel.CalculationPathTest.onFxThread;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.RenameDialog;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.actions.ModelRenameEntry;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.editor.RedoAction;
import com.solrirel.editor.UndoAction;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.KeyStoreBase;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.license3.ExplorerPanel;
import com.solrirel.license4.ReportSession;
import com.solrirel.licensing.PercentSliderBox;
import com.solrirel.licensing.ToolbarItem;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.licensing.actions.ModelRenderer;
import com.solrirel.resources.core.Project;

/**
 * The model editor as the main window reaches it: a model file opened from the project explorer
 * is drawn, edited, zoomed, saved and exported.
 */
class EditorPathTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void startProgram() throws Exception {
		CalculationPathTest.startProgram();
	}

	private static void doubleClickInExplorer(String projectName, String fileName) {
		ExplorerPanel explorer = ExplorerPanel.getInstance();
		explorer.reload();
		@SuppressWarnings("unchecked")
		TreeView<KeyStoreBase> tree = (TreeView<KeyStoreBase>) explorer.lookup(".tree-view");
		TreeItem<KeyStoreBase> project = tree.getRoot().getChildren().stream()
				.filter(item -> item.getValue() != null && projectName.equals(item.getValue().getName())).findFirst().orElseThrow();
		project.setExpanded(true);
		TreeItem<KeyStoreBase> file = project.getChildren().stream()
				.filter(item -> fileName.equals(item.getValue().getName())).findFirst().orElseThrow();
		tree.getSelectionModel().clearSelection();
		tree.getSelectionModel().select(file);
		tree.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false,
				false, true, false, false, false, false, false, null));
	}

	/** Waits for the name editor, types the name and confirms it. */
	private static void answerNameEditor(String name) throws Exception {
		RenameDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = onFxThread(() -> (RenameDialog) Window.getWindows().stream().filter(RenameDialog.class::isInstance)
					.findFirst().orElse(null));
		}
		assertNotNull(dialog, "the name editor opens");
		RenameDialog nameEditor = dialog;
		onFxThread(() -> {
			((TextArea) nameEditor.getScene().lookup(".text-area")).setText(name);
			((Button) nameEditor.getScene().lookup(".button")).fire();
			return null;
		});
	}

	/** A project with a data file and an empty PLS model file, opened from the explorer. */
	private static ModelDocument openNewModel(String projectName, String fileName) throws Exception {
		Project root = onFxThread(() -> WorkspaceManager.current().open(dir.resolve("ws").toFile()));
		Workspace project = CalculationPathTest.projectWithData(root, projectName);
		Path path = new File(project.getFile(), fileName).toPath();
		assertTrue(ModelFileService.getInstance().save(ConnectionFactory.createContext(SemModelType.PLS), path, true));
		onFxThread(() -> {
			doubleClickInExplorer(projectName, fileName);
			return null;
		});
		assertEquals(ToolbarItem.MODEL_EDITOR, ReportSession.getInstance().getCurrentItem());
		ModelDocument model = ModelEditorPane.getInstance().getModel();
		assertEquals(fileName, model.getOwner().getName());
		return model;
	}

	private static void press(EditorContext editor, double x, double y) {
		Point2D screen = editor.localToScreen(x, y);
		editor.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, x, y, screen.getX(), screen.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
	}

	@Test
	void theCanvasToolsAddANamedConstructAndDeleteIt() throws Exception {
		ModelDocument model = openNewModel("Tools", "tools." + SemModelType.PLS.getFileExtension());
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();

		Platform.runLater(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.LATENT_VARIABLES);
			press(editor, 150, 120);
		});
		answerNameEditor("Loyalty");
		ModelNode node = null;
		for (int i = 0; i < 50 && node == null; i++) {
			Thread.sleep(100);
			node = onFxThread(() -> model.getVariables().stream().filter(n -> "Loyalty".equals(n.getName())).findFirst().orElse(null));
		}
		assertNotNull(node, "the construct tool adds a construct with the name given");
		assertEquals(ModelElementType.LATENT_VARIABLE, node.getModelType());

		ModelNode added = node;
		onFxThread(() -> {
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.TRASH);
			javafx.scene.Node view = editor.getElementList().stream().filter(v -> v.getModelElement() == added)
					.map(v -> v.getNode()).findFirst().orElseThrow();
			javafx.geometry.Bounds bounds = view.getBoundsInParent();
			Point2D inCanvas = view.getParent().localToScene(bounds.getCenterX(), bounds.getCenterY());
			Point2D local = editor.sceneToLocal(inCanvas);
			Point2D screen = editor.localToScreen(local);
			view.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, local.getX(), local.getY(), screen.getX(), screen.getY(),
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
		assertTrue(model.getVariables().isEmpty(), "the trash tool deletes the construct pressed on");
		onFxThread(() -> {
			new UndoAction(editor).execute();
			return null;
		});
		assertEquals(List.of("Loyalty"), model.getVariables().stream().map(ModelNode::getName).toList());
	}

	private static String names(ModelDocument model) {
		return model.getVariables().stream().map(n -> n.getName() + "@" + Math.round(n.getX()) + "," + Math.round(n.getY()))
				.sorted().collect(Collectors.joining(" "));
	}

	@Test
	void aModelOpenedFromTheExplorerIsDrawnRenamedZoomedSavedAndExported() throws Exception {
		String fileName = "survey." + SemModelType.PLS.getFileExtension();
		ModelDocument model = openNewModel("Study", fileName);
		Path path = model.getOwner().getFile().toPath();
		ModelEditorPane pane = ModelEditorPane.getInstance();
		EditorContext editor = pane.getEditorContext();

		// draw: two constructs from dropped indicators, connected
		ModelNode a = onFxThread(() -> {
			EditorBehavior behavior = model.getEditorType().behavior();
			ModelNode first = CalculationPathTest.drop(editor, behavior, "A", 100, List.of("a1", "a2", "a3"));
			ModelNode second = CalculationPathTest.drop(editor, behavior, "B", 400, List.of("b1", "b2", "b3"));
			editor.commands().execute(behavior.createConnectionItems(first, second, EditorTool.CONNECTION));
			return first;
		});
		assertEquals(8, model.getVariables().size());
		assertEquals(1, model.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).size());
		assertTrue(onFxThread(model::isValid));

		// undo and redo as the Edit menu does
		onFxThread(() -> {
			new UndoAction(editor).execute();
			return null;
		});
		assertTrue(model.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).isEmpty());
		onFxThread(() -> {
			new RedoAction(editor).execute();
			return null;
		});
		assertEquals(1, model.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).size());

		// rename (F2): the name editor opens over the selected construct
		Platform.runLater(() -> {
			editor.getSelectionModel().clear();
			editor.getElementList().stream().filter(view -> view.getModelElement() == a).findFirst()
					.ifPresent(editor.getSelectionModel()::select);
			new ModelRenameEntry(editor).execute();
		});
		answerNameEditor("Quality");
		for (int i = 0; i < 50 && !"Quality".equals(a.getName()); i++) {
			Thread.sleep(100);
		}
		assertEquals("Quality", a.getName());

		// zoom with the slider under the canvas
		onFxThread(() -> {
			Slider slider = (Slider) pane.lookupAll(".slider").stream()
					.filter(s -> s.getParent() instanceof PercentSliderBox).findFirst().orElseThrow();
			slider.setValue(150);
			return null;
		});
		assertEquals(150.0, model.getZoom());
		assertEquals(2, pane.getItems().size(), "the editor shows the open model only");

		// save as the editor does when it is left; the file reloads the same
		String drawn = onFxThread(() -> names(model));
		onFxThread(() -> {
			pane.onDispose();
			return null;
		});
		assertFalse(model.isModified());
		ModelDocument back = ModelFileService.getInstance().load(path);
		assertNotNull(back);
		assertEquals(drawn, names(back));
		assertEquals(model.getGroups().size(), back.getGroups().size());
		assertEquals(150.0, back.getZoom());

		// export as a PNG image
		byte[] png = onFxThread(() -> ModelRenderer.render(model, false));
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}
}
