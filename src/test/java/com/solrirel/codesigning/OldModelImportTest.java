/*
 * Feeds small XML models into two readers. ApiException yields a ModelDocument, and
 * ModelXmlSupport yields a DiagramModel; the tests check what each reader keeps. The name
 * attribute becomes the caption, the description becomes the name, and datacolumn becomes the
 * style name. The direction of a connection between a construct and an indicator decides the
 * measurement model. Connections and effects refer to nodes by id, so one id that matches no node
 * makes the whole file count as broken.
 */
package com.solrirel.codesigning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.licensing9.Translation;

/**
 * Reading a path model from an old XML model file into a PLS model.
 */
class OldModelImportTest {

	@TempDir
	Path dir;

	/**
	 * Every call overwrites the same model.xml in the temporary folder and returns its path as a
	 * string, the form both readers take.
	 */
	private String write(String xml) throws IOException {
		Path file = dir.resolve("model.xml");
		Files.writeString(file, xml);
		return file.toString();
	}

	@Test
	void readsConstructsIndicatorsAndPaths() throws IOException {
		String file = write("<model scale='1.0'>"
				+ "<latentvariable id='1' name='Trust' x='10' y='20' width='80' height='40'/>"
				+ "<latentvariable id='2' name='Loyalty' description='Customer loyalty' x='200' y='20'/>"
				+ "<datacolumn id='3' name='t1' datacolumn='t1' x='10' y='120'/>"
				+ "<connection source='1' target='2'/>"
				+ "<connection source='1' target='3'/>"
				+ "</model>");

		ModelDocument document = new ApiException(file).getDocument();

		List<ModelNode> latents = document.getVariablesOfRole(ModelElementType.LATENT_VARIABLE);
		assertEquals(2, latents.size());
		// The order of the latent variables is not relied on; each one is looked up by its
		// caption.
		ModelNode trust = latents.stream().filter(n -> n.getCaption().equals("Trust")).findFirst().orElseThrow();
		ModelNode loyalty = latents.stream().filter(n -> n.getCaption().equals("Loyalty")).findFirst().orElseThrow();
		// The description attribute, not the name attribute, becomes the node's name.
		assertEquals("Customer loyalty", loyalty.getName());
		// Position and size come from the x, y, width and height attributes; only the first
		// construct gives a size.
		assertEquals(10.0, trust.getX());
		assertEquals(80.0, trust.getWidth());
		// Arrows from the construct to its indicator: reflective.
		assertEquals(ModelType.REFLECTIVE, trust.getMeasurementModelType());

		ModelNode t1 = document.getVariablesOfRole(ModelElementType.STANDARD_MANIFEST_VARIABLE).get(0);
		// The indicator's datacolumn attribute becomes its style name.
		assertEquals("t1", t1.getStyleName());

		// Of the two connections, only 1 to 2 joins two latent variables, so it is the single
		// connection of this role; 1 to 3 goes to the indicator.
		Connection path = document.getGroupsByRoles(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV).get(0);
		// assertSame shows the path refers to the very node objects the document lists.
		assertSame(trust, path.getSource());
		assertSame(loyalty, path.getTarget());
	}

	@Test
	void indicatorPointingAtItsConstructMakesItFormative() throws IOException {
		String file = write("<model>"
				+ "<latentvariable id='1' name='Trust'/>"
				+ "<datacolumn id='2' name='t1' datacolumn='t1'/>"
				+ "<connection source='2' target='1'/>"
				+ "</model>");

		ModelDocument document = new ApiException(file).getDocument();

		ModelNode trust = document.getVariablesOfRole(ModelElementType.LATENT_VARIABLE).get(0);
		// The connection runs from the indicator (id 2) to the construct, and that direction makes
		// the construct formative.
		assertEquals(ModelType.FORMATIVE, trust.getMeasurementModelType());
	}

	@Test
	void moderatingEffectActsOnThePathItModerates() throws IOException {
		String file = write("<model>"
				+ "<latentvariable id='1' name='A'/>"
				+ "<latentvariable id='2' name='B'/>"
				+ "<latentvariable id='3' name='M'/>"
				+ "<moderatingeffect id='4' name='M x A' predictorLvID='1' dependentLvID='2' moderatorVariable='3'/>"
				+ "<connection source='1' target='2'/>"
				+ "</model>");

		ModelDocument document = new ApiException(file).getDocument();

		List<Connection> moderations = document.getGroupsByRoles(ModelElementType.CONNECTION_FOR_PLS_MODERATION);
		assertEquals(1, moderations.size());
		assertEquals("M", moderations.get(0).getSource().getCaption());
	}

	@Test
	void effectReadsItsPredictorDependentAndDefaults() throws IOException {
		String file = write("<model>"
				+ "<latentvariable id='1' name='A'/>"
				+ "<latentvariable id='2' name='B'/>"
				+ "<quadraticeffect id='3' name='A x A' predictorLvID='1' dependentLvID='2' buildStrategy='2'/>"
				+ "</model>");

		DiagramModel diagram = new ModelXmlSupport().load(file);

		QuadraticEffectVariable effect = diagram.getElements().stream().filter(QuadraticEffectVariable.class::isInstance)
				.map(QuadraticEffectVariable.class::cast).findFirst().orElseThrow();
		assertEquals("A", effect.getSourceVariable().getCaption());
		assertEquals("B", effect.getTargetVariable().getCaption());
		assertEquals(com.solrirel.api.model.InteractionApproach.TWO_STAGE_APPROACH, effect.getBuildStrategy());
		assertEquals(com.solrirel.api.model.Standardization.MEAN_CENTERED, effect.getFactorTreatment());
	}

	@Test
	void brokenFileGivesTheCorruptedFileNote() throws IOException {
		// Target 9 matches no node, so the file counts as broken.
		String file = write("<model><latentvariable id='1' name='A'/><connection source='1' target='9'/></model>");

		DiagramModel diagram = new ModelXmlSupport().load(file);

		// None of the model is kept. The diagram holds a single note, whose header is the
		// translated common warning.
		assertTrue(diagram.getElements().isEmpty());
		assertEquals(1, diagram.getNodes().size());
		assertEquals(Translation.common_warning.translation(), diagram.getNodes().get(0).getHeaderText());
	}

	@Test
	void emptyFileGivesAnEmptyModel() throws IOException {
		// An empty file gives an empty diagram: not null, and with no warning note.
		DiagramModel diagram = new ModelXmlSupport().load(write(""));

		assertNotNull(diagram);
		assertTrue(diagram.getElements().isEmpty());
		assertTrue(diagram.getNodes().isEmpty());
	}
}
