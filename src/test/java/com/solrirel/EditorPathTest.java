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

	private static String names(ModelDocument model) {
		return model.getVariables().stream().map(n -> n.getName() + "@" + Math.round(n.getX()) + "," + Math.round(n.getY()))
				.sorted().collect(Collectors.joining(" "));
	}

	@Test
	void aModelOpenedFromTheExplorerIsDrawnRenamedZoomedSavedAndExported() throws Exception {
		Project root = onFxThread(() -> WorkspaceManager.current().open(dir.resolve("ws").toFile()));
		Workspace project = CalculationPathTest.projectWithData(root, "Study");
		String fileName = "survey." + SemModelType.PLS.getFileExtension();
		Path path = new File(project.getFile(), fileName).toPath();
		assertTrue(ModelFileService.getInstance().save(ConnectionFactory.createContext(SemModelType.PLS), path, true));

		onFxThread(() -> {
			doubleClickInExplorer("Study", fileName);
			return null;
		});
		assertEquals(ToolbarItem.MODEL_EDITOR, ReportSession.getInstance().getCurrentItem());
		ModelEditorPane pane = ModelEditorPane.getInstance();
		ModelDocument model = pane.getModel();
		assertEquals(fileName, model.getOwner().getName());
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
		RenameDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = onFxThread(() -> (RenameDialog) Window.getWindows().stream().filter(RenameDialog.class::isInstance)
					.findFirst().orElse(null));
		}
		assertNotNull(dialog, "F2 opens the name editor");
		RenameDialog nameEditor = dialog;
		onFxThread(() -> {
			((TextArea) nameEditor.getScene().lookup(".text-area")).setText("Quality");
			((Button) nameEditor.getScene().lookup(".button")).fire();
			return null;
		});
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
