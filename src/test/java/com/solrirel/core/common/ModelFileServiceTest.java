/*
 * Round-trips models through ModelFileService in three cases. A CBSEM model is saved and loaded
 * back, a PLS model is copied with duplicate, and a file holding an empty JSON object is loaded.
 * Nodes and connections are made with ConnectionFactory and then added to the document by hand.
 * The loaded copies are matched to the originals by id.
 */
package com.solrirel.core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.api.model.ConfigValue;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.Point;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Saving a model file and reading it again.
 */
class ModelFileServiceTest {

	@TempDir
	Path dir;

	@Test
	void savedModelReloadsTheSame() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode lv = ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, model, "Trust", new Point2D(300, 200));
		ModelNode mv = ConnectionFactory.createNode(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, model, "t1", new Point2D(300, 400));
		// The style name is set by hand so the round trip has a value to compare.
		mv.setStyleName("t1");
		model.addVariable(lv);
		model.addVariable(mv);
		Connection loading = ConnectionFactory.createConnection(lv, mv, model);
		// A bend point and a top label are added so that both end up in the file and can be
		// compared after loading.
		loading.addPoint(0, new Point(10, 20));
		loading.setTopConnection(ConfigValue.ofText("a"));
		model.addGroup(loading);
		// The model is marked modified first so the save can show that it clears the flag.
		model.setModified(true);
		Path file = dir.resolve("model.splscb");

		// The save must succeed and reset the modified flag before the file is read back.
		assertTrue(ModelFileService.getInstance().save(model, file, true));
		assertFalse(model.isModified());
		ModelDocument loaded = ModelFileService.getInstance().load(file);

		assertEquals(SemModelType.CBSEM, loaded.getEditorType());
		assertEquals(2, loaded.getVariables().size());
		for (ModelNode node : model.getVariables()) {
			// Loaded nodes are found by the ids of the originals, which shows that saving keeps
			// the ids.
			ModelNode copy = loaded.findVariableById(node.getId());
			assertEquals(node.getModelType(), copy.getModelType());
			assertEquals(node.getCaption(), copy.getCaption());
			assertEquals(node.getBounds(), copy.getBounds());
			assertEquals(node.getStyleName(), copy.getStyleName());
		}
		Connection copy = loaded.findGroupById(loading.getId());
		assertEquals(loading.getModelType(), copy.getModelType());
		// Ends are compared by id, because the loaded connection points to the loaded nodes, not
		// to lv and mv.
		assertEquals(lv.getId(), copy.getSource().getId());
		assertEquals(mv.getId(), copy.getTarget().getId());
		assertEquals(loading.getPoints(), copy.getPoints());
		assertEquals("a", copy.getTopConnection().getName());
		// The loaded latent variable lists the loaded connection among its links, so links are
		// rebuilt on load.
		assertTrue(loaded.findVariableById(lv.getId()).getLinks().contains(copy));
	}

	@Test
	void connectionEndingAtAConnectionReloads() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "A", null);
		ModelNode b = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "B", null);
		ModelNode m = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "M", null);
		model.addVariable(a);
		model.addVariable(b);
		model.addVariable(m);
		Connection path = ConnectionFactory.createConnection(a, b, model);
		model.addGroup(path);
		// The moderation ends at the path's label anchor, a point on a connection rather than a
		// node.
		model.addGroup(ConnectionFactory.createConnection(ModelElementType.CONNECTION_FOR_PLS_MODERATION, m,
				path.getLabelAnchor(), model));

		ModelDocument copy = ModelFileService.getInstance().duplicate(model);

		Connection moderation = copy.getGroupsByRoles(ModelElementType.CONNECTION_FOR_PLS_MODERATION).get(0);
		// In the copy, that end is a DONGLE node whose dongle link carries the id of the moderated
		// path.
		assertEquals(ModelElementType.DONGLE, moderation.getTarget().getModelType());
		assertEquals(path.getId(), moderation.getTarget().getDongleLink().getId());
	}

	@Test
	void fileWithoutModelGivesNoModel() throws Exception {
		Path file = dir.resolve("empty.splsm");
		// Valid JSON with no model in it gives null rather than an exception.
		Files.writeString(file, "{}");

		assertNull(ModelFileService.getInstance().load(file));
	}
}
