/*
 * Builds a parser result by hand from two objects and one path, turns it into a model document,
 * and checks where the values written at the objects end up. The helpers fill each element as the
 * reader would, with the written value stored as its style.
 */
package com.solrirel.licensecheck2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.ModelElementType;

/**
 * An AMOS path diagram becomes a CB-SEM model; the values written at its objects become
 * constraints.
 */
class AmosDiagramTest {

	private static Element2 element(ElementType type, String name, double x, double y, String value) {
		Element2 element = new Element2();
		element.setType(type);
		element.setName(name);
		element.setX(x);
		element.setY(y);
		element.setStyle(value);
		return element;
	}

	/**
	 * Source and target are indices into the element list counted from 1, so path(1, 2, ...) joins
	 * F to x1.
	 */
	private static Element2 path(int source, int target, String value) {
		Element2 element = element(ElementType.CONNECTION, null, 0, 0, value);
		element.setSource(source);
		element.setTarget(target);
		return element;
	}

	@Test
	void valuesAtObjectsAndPathsBecomeConstraints() {
		ModelDocument document = new ParserResult(null, List.of(
				element(ElementType.LV, "F", 100, 100, "varF"),
				element(ElementType.MV, "x1", 100, 200, null),
				path(1, 2, "1"))).buildDiagram();

		// The latent's value "varF" comes back as the name on its top connection, and the path's
		// "1" comes back as the number 1.0 on the loading's top connection.
		ModelNode f = document.getVariablesOfRole(ModelElementType.CBSEM_LATENT_VARIABLE).get(0);
		assertEquals("varF", f.getTopConnection().getName());
		Connection loading = document.getGroups().get(0);
		assertEquals(1.0, loading.getTopConnection().getNumber());
		assertEquals("x1", document.getVariablesOfRole(ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE).get(0)
				.getStyleName());
	}
}
