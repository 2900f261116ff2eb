/*
 * Drives the model editor with hand-built mouse events and toolbar actions, then checks the model
 * it edits. It covers bendpoints on connections that are added, dragged and removed, colour,
 * border, routing and scheme changes and their undo, italic and underlined names, and the model
 * image exported to the clipboard. Every test first calls openModel, which saves an empty model
 * into a project, opens it with a double click in the explorer and drops constructs A and B; later
 * steps reach the model through ModelEditorPane's current editor context. Scene work always runs
 * through onFxThread, while effects that arrive later (dialogs, removals, clipboard content) are
 * polled from the test thread with short sleeps.
 */
package com.solrirel;

import static com.solrirel.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelContext;
import com.solrirel.ThDut9Ze6MafaTV.ApplicationModel;
import com.solrirel.actions.ItalicAction;
import com.solrirel.actions.UnderlineAction;
import com.solrirel.ThDut9Ze6MafaTV.BorderSizeMenuItem;
import com.solrirel.ThDut9Ze6MafaTV.ExportImageToClipboardAction;
import com.solrirel.ThDut9Ze6MafaTV.RoutingStyleAction;
import com.solrirel.ThDut9Ze6MafaTV.ThemeAction;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.EditorBehavior;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.DecorationColorTarget;
import com.solrirel.api.model.PathColorScheme;
import com.solrirel.api.model.RoutingStyle;
import com.solrirel.api.model.SemModelType;
import com.solrirel.app.core.WorkspaceManager;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.editor.UndoAction;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.integrity.verify.Workspace;
import com.solrirel.licensing.actions.EditorTool;
import com.solrirel.licensing.actions.ModelEditorPane;
import com.solrirel.resources.core.Project;

/**
 * Bendpoints, the style controls of the editor's toolbar and the image export to the clipboard,
 * in a model opened from the project explorer.
 */
class EditorStylePathTest {

	/**
	 * One folder for the whole class: every openModel call opens the same workspace under dir/ws,
	 * so each test uses its own project name ("Bends", "Style", "Export", "Fonts", "Bend") to keep
	 * its files apart.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startProgram() throws Exception {
		// Starts the program the way CalculationPathTest does, once before any test of this class,
		// so the explorer and the editor pane exist when openModel double-clicks.
		CalculationPathTest.startProgram();
	}

	/** A model file of the type with two constructs A and B, opened from the explorer. */
	private static ModelNode[] openModel(String projectName, SemModelType type) throws Exception {
		// Every call opens the same ws folder, so a later test reopens a workspace that still
		// holds the projects of earlier tests.
		Project root = onFxThread(() -> WorkspaceManager.current().open(dir.resolve("ws").toFile()));
		Workspace project = CalculationPathTest.projectWithData(root, projectName);
		String fileName = "model." + type.getFileExtension();
		Path path = new File(project.getFile(), fileName).toPath();
		// An empty model of the type is written first so that the double click below has a file to
		// open; the test stops here if save reports false.
		assertTrue(ModelFileService.getInstance().save(ConnectionFactory.createContext(type), path, true));
		return onFxThread(() -> {
			// Runs before the double click, so opening the new file starts without the unsaved
			// edits of whichever model an earlier test left open.
			EditorPathTest.dropUnsavedChanges();
			EditorPathTest.doubleClickInExplorer(projectName, fileName);
			// Read after the double click, so the context belongs to the model just opened and not
			// to the one an earlier test had open.
			EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
			EditorBehavior behavior = editor.getModel().getEditorType().behavior();
			// A is dropped at 100 and B at 400, each with three indicators; the array keeps A at
			// index 0 and B at index 1, which every test relies on.
			return new ModelNode[] { CalculationPathTest.drop(editor, behavior, "A", 100, List.of("a1", "a2", "a3")),
					CalculationPathTest.drop(editor, behavior, "B", 400, List.of("b1", "b2", "b3")) };
		});
	}

	/**
	 * Builds the items for a from-to connection through the editor type's behaviour with the
	 * CONNECTION tool and runs them through editor.commands(), so the connection exists as an
	 * executed command; callers must be on the FX thread.
	 */
	private static void connect(EditorContext editor, ModelNode from, ModelNode to) {
		editor.commands().execute(editor.getModel().getEditorType().behavior().createConnectionItems(from, to, EditorTool.CONNECTION));
	}

	@Test
	void aConnectionBackGetsBendpointsAndADoubleClickOnOneRemovesIt() throws Exception {
		// A CBSEM model, unlike the PLS models of the other tests.
		ModelNode[] nodes = openModel("Bends", SemModelType.CBSEM);
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		// Connects A to B and then B back to A, giving two opposite connections between the same
		// pair; both are looked up after both commands have run.
		Connection[] both = onFxThread(() -> {
			connect(editor, nodes[0], nodes[1]);
			connect(editor, nodes[1], nodes[0]);
			return new Connection[] { nodes[0].getOutgoingTo(true, nodes[1]), nodes[1].getOutgoingTo(true, nodes[0]) };
		});
		assertEquals(1, both[0].getPoints().size(), "the first connection bends away from the second");
		assertEquals(1, both[1].getPoints().size(), "the connection back bends away from the first");

		// select the connection back: its bendpoint shows a handle; a drag on the handle moves the bend
		double x = both[1].getPoints().get(0).getX();
		// The bend's model coordinates before the drag, for comparing with after it.
		double y = both[1].getPoints().get(0).getY();
		onFxThread(() -> {
			// Clearing first leaves only the back connection selected, so its handle is the one
			// handleOf finds.
			editor.getSelectionModel().clear();
			editor.getElementList().stream().filter(view -> view.getModelElement() == both[1]).findFirst()
					.ifPresent(editor.getSelectionModel()::select);
			// CSS and layout are applied so that the handle of the freshly selected connection has
			// bounds; without them centreOf could not give the point where the handle is drawn.
			editor.applyCss();
			editor.layout();
			// The handle is looked up again for every event instead of being kept, since the
			// editor may rebuild it while the bend moves.
			Point2D at = centreOf(handleOf(editor, both[1]));
			press(handleOf(editor, both[1]), MouseEvent.MOUSE_PRESSED, at);
			press(handleOf(editor, both[1]), MouseEvent.MOUSE_DRAGGED, at.add(30, 20));
			press(handleOf(editor, both[1]), MouseEvent.MOUSE_RELEASED, at.add(30, 20));
			return null;
		});
		// getZoom is a percentage, so dividing by 100 gives the scale: at 150, zoom is 1.5 and a
		// drag of 30 scene pixels moves the bend 30 / 1.5 = 20 model units, which is what the
		// assertions expect.
		double zoom = editor.getModel().getZoom() / 100;
		assertEquals(x + 30 / zoom, both[1].getPoints().get(0).getX(), 0.5, "the handle's drag moves the bend");
		assertEquals(y + 20 / zoom, both[1].getPoints().get(0).getY(), 0.5);
		assertEquals(List.of(both[1]), onFxThread(editor::getSelectedConnections), "the connection stays selected");

		// dragged past the left edge, the canvas shifts under the pointer before the release
		double x2 = both[1].getPoints().get(0).getX();
		// The press and the drag past the left edge run in one FX call and the release in a
		// second, so the FX thread can shift the canvas in between; the returned point is where
		// the pointer is at release, in scene coordinates.
		Point2D past = onFxThread(() -> {
			Point2D at = centreOf(handleOf(editor, both[1]));
			press(handleOf(editor, both[1]), MouseEvent.MOUSE_PRESSED, at);
			press(handleOf(editor, both[1]), MouseEvent.MOUSE_DRAGGED, at.add(-600, 0));
			return at.add(-600, 0);
		});
		onFxThread(() -> {
			// The whole scene is laid out again before the release, so the handle's position
			// reflects the shifted canvas when the release event reaches it.
			editor.getScene().getRoot().applyCss();
			editor.getScene().getRoot().layout();
			press(handleOf(editor, both[1]), MouseEvent.MOUSE_RELEASED, past);
			return null;
		});
		// At zoom 1 the bend ends 600 units left of where the second drag began, whatever the
		// canvas shift did to the view.
		assertEquals(x2 - 600 / zoom, both[1].getPoints().get(0).getX(), 0.5, "the bend goes where the pointer let go");

		// a double click on the handle removes the bend, and opens no dialog
		Platform.runLater(() -> {
			// Posted with runLater rather than onFxThread, so the test thread stays free to poll
			// and to check for a dialog even if a click handler blocks in a modal one. Two press,
			// release and click rounds with click counts 1 and 2 make up the double click, and the
			// handle is looked up again in each round.
			for (int count = 1; count <= 2; count++) {
				javafx.scene.Node handle = handleOf(editor, both[1]);
				Point2D at = centreOf(handle);
				press(handle, MouseEvent.MOUSE_PRESSED, at);
				press(handle, MouseEvent.MOUSE_RELEASED, at);
				// fireEvent delivers only the events given to it, so the click that carries the
				// click count is built and fired by hand; every button and modifier flag is false.
				handle.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, count,
						false, false, false, false, false, false, false, false, false, false, null));
			}
		});
		// Polls up to 50 times at 100 ms (about five seconds) until the bendpoint list is empty.
		// It stops early on success, and on a timeout the assertions below report the failure.
		for (int i = 0; i < 50 && !both[1].getPoints().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Any showing window whose scene root is a DialogPane counts as a dialog.
		assertTrue(onFxThread(() -> Window.getWindows().stream().noneMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)),
				"no dialog opens");
		assertTrue(both[1].getPoints().isEmpty(), "a double click on the handle removes the bendpoint");
		onFxThread(() -> {
			// One undo brings the bendpoint back, so its removal was a single command.
			new UndoAction(editor).execute();
			return null;
		});
		assertEquals(1, both[1].getPoints().size());
	}

	/**
	 * The first node with style class bendpoint-handle whose model element is the given
	 * connection. Every such node is cast to ModelContext, and orElseThrow fails with
	 * NoSuchElementException when the connection has no handle, for example when it is not
	 * selected or not laid out yet.
	 */
	private static javafx.scene.Node handleOf(EditorContext editor, Connection connection) {
		return editor.lookupAll(".bendpoint-handle").stream().filter(h -> ((ModelContext) h).getModelElement() == connection).findFirst()
				.orElseThrow();
	}

	private static Point2D centreOf(javafx.scene.Node node) {
		// Local bounds mapped to the scene give the handle's box in scene coordinates; its centre
		// is the point that press uses for the event.
		javafx.geometry.Bounds bounds = node.localToScene(node.getBoundsInLocal());
		return new Point2D(bounds.getCenterX(), bounds.getCenterY());
	}

	/** Closes any dialog the click opened over the main window. */
	private static void closeDialogs() throws Exception {
		// The matching windows are copied with toList before hiding them, because hiding a window
		// removes it from Window.getWindows, the list being streamed.
		onFxThread(() -> {
			Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
					.toList().forEach(Window::hide);
			return null;
		});
	}

	@Test
	void theToolbarsColourBorderRoutingAndSchemeControlsRestyleTheModel() throws Exception {
		ModelNode[] nodes = openModel("Style", SemModelType.PLS);
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		ModelDocument model = editor.getModel();
		// The width before the border action; the assertion after the block expects one more, so 2
		// would become 3.
		int border = nodes[0].getBorderWidth();
		onFxThread(() -> {
			connect(editor, nodes[0], nodes[1]);
			ModelEditorPane.getInstance().onDispose();
			editor.getSelectionModel().clear();
			editor.getElementList().stream().filter(view -> view.getModelElement() == nodes[0]).findFirst()
					.ifPresent(editor.getSelectionModel()::select);
			// the colour swatch gives the selected construct its colour
			ApplicationModel background = new ApplicationModel(editor, DecorationColorTarget.BACKGROUND);
			// The swatch's value is set before execute, and execute applies it to the construct
			// selected above.
			background.getValueProperty().set("#ff0000");
			background.execute();
			new BorderSizeMenuItem(editor, 1).execute();
			// the line shape applies while a connection is selected
			editor.getSelectionModel().clear();
			// The model's first entry of getGroups is selected so that the routing style applies
			// to that connection and not to A.
			editor.getElementList().stream().filter(view -> view.getModelElement() == model.getGroups().get(0)).findFirst()
					.ifPresent(editor.getSelectionModel()::select);
			// The third argument is an empty Runnable.
			new RoutingStyleAction(editor, RoutingStyle.CURVED, () -> { }).execute();
			return null;
		});
		assertEquals("#ff0000", nodes[0].getBackgroundColor());
		assertEquals(border + 1, nodes[0].getBorderWidth());
		assertEquals(RoutingStyle.CURVED, model.getGroups().get(0).getRoutingStyle());
		assertTrue(ModelEditorPane.getInstance().validProperty().get(), "the style changes are unsaved: Save is enabled");

		onFxThread(() -> {
			// The scheme is applied with nothing reselected; the next assertions need only the
			// scheme to be recorded and A's colour to differ from the one set before.
			new ThemeAction(editor, PathColorScheme.BLACK_AND_WHITE).execute();
			return null;
		});
		assertEquals(PathColorScheme.BLACK_AND_WHITE, model.getThemeType());
		String themed = nodes[0].getBackgroundColor();
		assertTrue(!"#ff0000".equals(themed), "the colour scheme recolours the construct: " + themed);
		onFxThread(() -> {
			// One undo restores A's colour from before the scheme, so the scheme with its
			// recolouring was one command.
			new UndoAction(editor).execute();
			return null;
		});
		assertEquals("#ff0000", nodes[0].getBackgroundColor(), "undo restores the colour before the scheme");
	}

	@Test
	void theModelIsExportedToTheClipboard() throws Exception {
		openModel("Export", SemModelType.PLS);
		onFxThread(() -> {
			// The clipboard is cleared first, so that hasImage or hasFiles can turn true only
			// through the export.
			Clipboard.getSystemClipboard().clear();
			return null;
		});
		// Posted without waiting because the action opens its settings dialog; the test polls for
		// that dialog instead of blocking on it.
		Platform.runLater(() -> new ExportImageToClipboardAction(ModelEditorPane.getInstance()::getModel).execute());
		DialogPane pane = null;
		// Polls up to 100 times at 100 ms (about ten seconds) for a showing window whose root is a
		// DialogPane.
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(100);
			pane = onFxThread(() -> Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
		}
		assertNotNull(pane, "the export settings open");
		DialogPane settings = pane;
		onFxThread(() -> {
			// The first button type that is not CANCEL_CLOSE is taken as the export button;
			// lookupButton gives its Button node, and fire clicks it.
			ButtonType export = settings.getButtonTypes().stream().filter(b -> b.getButtonData() != ButtonData.CANCEL_CLOSE)
					.findFirst().orElseThrow();
			((Button) settings.lookupButton(export)).fire();
			return null;
		});
		boolean copied = false;
		// Polls up to five seconds for either an image or files on the system clipboard, as the
		// export may offer either.
		for (int i = 0; i < 50 && !copied; i++) {
			Thread.sleep(100);
			copied = onFxThread(() -> Clipboard.getSystemClipboard().hasImage() || Clipboard.getSystemClipboard().hasFiles());
		}
		// Dialogs are closed before the assertion, so a failure does not leave a dialog over the
		// main window for later tests.
		closeDialogs();
		assertTrue(copied, "the model's image is on the clipboard");
	}

	@Test
	void theConstructsNameOnTheCanvasShowsItsFontStyles() throws Exception {
		ModelNode[] nodes = openModel("Fonts", SemModelType.PLS);
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		Label name = onFxThread(() -> {
			editor.getSelectionModel().clear();
			editor.getElementList().stream().filter(view -> view.getModelElement() == nodes[0]).findFirst()
					.ifPresent(editor.getSelectionModel()::select);
			// Both actions apply to the construct A selected just above.
			new ItalicAction(editor).execute();
			new UnderlineAction(editor).execute();
			// CSS is applied from the pane's scene root so the name label's font already reflects
			// the new styles when it is read.
			ModelEditorPane.getInstance().getScene().getRoot().applyCss();
			// The name label is the editor's direct Label child whose text is A's name.
			return editor.getChildren().stream().filter(Label.class::isInstance).map(Label.class::cast)
					.filter(label -> "A".equals(label.getText())).findFirst().orElseThrow();
		});
		assertTrue(nodes[0].getFontItalic() && nodes[0].getFontUnderlined());
		// A font's style string names its variants, for example "Italic" or "Bold Italic", so the
		// check looks for the word.
		assertTrue(name.getFont().getStyle().contains("Italic"), "the name is italic: " + name.getFont());
		assertTrue(name.isUnderline(), "the name is underlined");
	}

	@Test
	void aDragFromAConnectionAddsABendpointWhereItEnds() throws Exception {
		ModelNode[] nodes = openModel("Bend", SemModelType.PLS);
		EditorContext editor = ModelEditorPane.getInstance().getEditorContext();
		Point2D[] ends = onFxThread(() -> {
			connect(editor, nodes[0], nodes[1]);
			// With the SELECTION tool active, a press on the line followed by a drag is taken as
			// moving the line rather than drawing a new one.
			ModelEditorPane.getInstance().selectedAction.set(EditorTool.SELECTION);
			editor.applyCss();
			editor.layout();
			Connection connection = nodes[0].getOutgoingTo(true, nodes[1]);
			// The connection's view node is a Parent whose first Path child is the drawn line;
			// both orElseThrow calls fail if the view or the Path is missing.
			javafx.scene.shape.Path line = (javafx.scene.shape.Path) editor.getElementList().stream()
					.filter(view -> view.getModelElement() == connection).findFirst()
					.map(view -> ((javafx.scene.Parent) view.getNode()).getChildrenUnmodifiable().stream()
							.filter(javafx.scene.shape.Path.class::isInstance).findFirst().orElseThrow()).orElseThrow();
			// The casts require a straight line, a MoveTo followed by a LineTo, so the new
			// connection must not have a bendpoint yet.
			MoveTo start = (MoveTo) line.getElements().get(0);
			LineTo end = (LineTo) line.getElements().get(1);
			// a quarter along the line, clear of its label in the middle
			Point2D from = line.localToScene(start.getX() + (end.getX() - start.getX()) / 4, start.getY() + (end.getY() - start.getY()) / 4);
			// The line is pressed a quarter of the way along and dragged 60 pixels down; for a
			// line from (0,0) to (400,0) the press is at (100,0) in the line's own coordinates,
			// converted to the scene.
			Point2D to = from.add(0, 60);
			press(line, MouseEvent.MOUSE_PRESSED, from);
			press(line, MouseEvent.MOUSE_DRAGGED, to);
			press(line, MouseEvent.MOUSE_RELEASED, to);
			// Returns the release point in editor-local coordinates and the centre of A in model
			// coordinates, for the offset checked below.
			return new Point2D[] { editor.sceneToLocal(to), new Point2D(nodes[0].getX() + nodes[0].getWidth() / 2, nodes[0].getY() + nodes[0].getHeight() / 2) };
		});
		Connection connection = nodes[0].getOutgoingTo(true, nodes[1]);
		assertEquals(1, connection.getPoints().size(), "the drag adds a bendpoint");
		// The bend is stored relative to the source's centre: a release at (200, 220) with A's
		// centre at (150, 180) gives (50, 40).
		Point2D offset = ends[0].subtract(ends[1]);
		assertEquals(offset.getX(), connection.getPoints().get(0).getX(), 0.5, "kept as the offset from the source's centre");
		assertEquals(offset.getY(), connection.getPoints().get(0).getY(), 0.5);
		onFxThread(() -> {
			new UndoAction(editor).execute();
			return null;
		});
		// One undo removes the bend again.
		assertTrue(connection.getPoints().isEmpty());
	}

	/**
	 * A primary-button event with click count 1, placed at the scene point and reusing it for the
	 * screen coordinates. The primary button counts as held for presses and drags and as up for
	 * the release; all other flags are false and there is no pick result.
	 */
	private static void press(javafx.scene.Node target, javafx.event.EventType<MouseEvent> type, Point2D scene) {
		target.fireEvent(new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
	}
}
