/*
 * Builds small models with ConnectionFactory, converts them with the converter ModelConversion
 * gives for a source and a target type, and checks the editor type and the counts of elements by
 * role. Nodes join a document through addVariable and connections through addGroup; creating them
 * alone does not add them.
 */
package com.solrirel.licensing7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Converting a model into a model of another type.
 */
class ModelConversionTest {

	@Test
	void cbsemModelConvertsToPls() {
		// CB-SEM source: two latent variables and one manifest variable.
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode f = ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, model, "F", null);
		ModelNode g = ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, model, "G", null);
		ModelNode x = ConnectionFactory.createNode(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, model, "x", null);
		model.addVariable(f);
		model.addVariable(g);
		model.addVariable(x);
		// F to G becomes a connection between latent variables, F to x one between a latent and a
		// manifest variable.
		model.addGroup(ConnectionFactory.createConnection(f, g, model));
		model.addGroup(ConnectionFactory.createConnection(f, x, model));

		// The source type is passed to createConverter as well as the model.
		ModelDocument pls = ModelConversion.createConverter(SemModelType.CBSEM, SemModelType.PLS).convert(model);

		assertEquals(SemModelType.PLS, pls.getEditorType());
		// The latent variables keep their captions and their order, F before G.
		assertEquals(List.of("F", "G"), pls.getVariablesOfRole(ModelElementType.LATENT_VARIABLE).stream()
				.map(ModelNode::getCaption).collect(Collectors.toList()));
		// The CB-SEM manifest variable is expected to become a standard manifest variable.
		assertEquals(1, pls.countVariablesOfRole(ModelElementType.STANDARD_MANIFEST_VARIABLE));
		assertEquals(1, pls.countGroupsOfRole(ModelElementType.CONNECTION_BETWEEN_LV_AND_LV));
		assertEquals(1, pls.countGroupsOfRole(ModelElementType.CONNECTION_BETWEEN_LV_AND_MV));
	}

	@Test
	void anIndicatorOfThreeConstructsGetsACopyInTheDiagramForEachFurtherConstruct() {
		// One indicator x shared by three constructs A, B and C.
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode x = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model, "x", null);
		x.setStyleName("x");
		model.addVariable(x);
		// Each construct is connected to the same node x.
		for (String name : List.of("A", "B", "C")) {
			ModelNode construct = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, name, null);
			model.addVariable(construct);
			model.addGroup(ConnectionFactory.createConnection(construct, x, model));
		}

		// Conversion to GSCA, where the shared indicator is expected to be split.
		ModelDocument gsca = ModelConversion.createConverter(SemModelType.PLS, SemModelType.GSCA).convert(model);

		// 3 = the original x plus one copy each for B and C, per the test name.
		assertEquals(3, gsca.countVariablesOfRole(ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE));
		// Every connection target must be a variable of the converted document, so the copies are
		// added to the document and not only referenced by connections.
		for (Connection connection : gsca.getGroups())
			assertTrue(gsca.getVariables().contains(connection.getTarget()), connection.getTarget().getCaption());
	}

	@Test
	void cbsemConvertsToProcessWithTheProcessTypes() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.CBSEM);
		ModelNode f = ConnectionFactory.createNode(ModelElementType.CBSEM_LATENT_VARIABLE, model, "F", null);
		model.addVariable(f);

		// A CB-SEM model with a single latent variable, converted to PROCESS.
		ModelDocument process = ModelConversion.createConverter(SemModelType.CBSEM, SemModelType.PROCESS).convert(model);

		assertEquals(SemModelType.PROCESS, process.getEditorType());
		// The latent variable takes the PROCESS latent type.
		assertEquals(1, process.countVariablesOfRole(ModelElementType.PROCESS_MODEL_LATENT_VARIABLE));
	}
}
