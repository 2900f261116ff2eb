/*
 * Checks the initial indicator weights that ModelInfo derives from a drawn PLS model with
 * constructs A and B. Indicator a1 has an arrow from A, and b1 has an arrow into B. Both get a
 * weight of 1.0 to their own construct, whichever way the arrow points. ModelInfo is given only
 * the algorithm type, the model and a name; every other argument is null.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.settings.pls.IndicatorWeight;
import com.solrirel.editor.model.connection.ConnectionFactory;
import com.solrirel.license6.AlgorithmType;

/**
 * What the algorithm dialog reads from the model to be calculated.
 */
class ModelInfoTest {

	@Test
	void everyIndicatorOfAConstructGetsAnInitialWeightOfOne() {
		ModelDocument model = ConnectionFactory.createContext(SemModelType.PLS);
		ModelNode a = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "A");
		ModelNode b = ConnectionFactory.createNode(ModelElementType.LATENT_VARIABLE, model, "B");
		ModelNode a1 = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model, "a1");
		ModelNode b1 = ConnectionFactory.createNode(ModelElementType.STANDARD_MANIFEST_VARIABLE, model, "b1");
		List.of(a, b, a1, b1).forEach(model::addVariable);
		model.addGroup(ConnectionFactory.createConnection(a, a1, model));
		model.addGroup(ConnectionFactory.createConnection(b1, b, model));
		model.addGroup(ConnectionFactory.createConnection(a, b, model));
		ModelInfo info = new ModelInfo(AlgorithmType.PLS, model, null, null, null, "model", null, null, null);

		// Each weight is written as indicator->construct=weight and sorted, so the assertion does
		// not depend on the order getLoadings returns.
		List<String> weights = info.getLoadings().stream()
				.map((IndicatorWeight w) -> w.getMv() + "->" + w.getLv() + "=" + w.getWeight()).sorted()
				.collect(Collectors.toList());

		assertEquals(List.of("a1->A=1.0", "b1->B=1.0"), weights);
		// The model holds only plain latent variables, for which hasConstructs reports false.
		assertFalse(info.hasConstructs());
	}
}
