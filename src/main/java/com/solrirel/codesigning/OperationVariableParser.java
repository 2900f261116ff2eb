package com.solrirel.codesigning;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

import com.solrirel.api.model.InteractionMethod;

/**
 * Parses a composite variable. It applies the common endpoint properties first, then gathers
 * references from each "references" child. It resolves each child's target id in the endpoint
 * cache and reads the operation by its enum name.
 */
abstract class OperationVariableParser<E extends CompositeVariable<H>,H> extends ElementParser<E> {
	private static final String OPERATION_KEY = "operation";
	private static final String REFERENCES_KEY ="references";
	private static final String TARGET_KEY ="target";

	@Override
	protected void readProperties(Element from, E to, Map<Integer, ConnectionEndpoint> cache) {
		super.readProperties(from, to, cache);
		final List<H> references = new ArrayList<H>();
		final List<Element> children = from.getChildren(REFERENCES_KEY);
		for (Element child : children) {
			// An id missing from the cache yields null, which fails instanceof and is skipped, so
			// unresolved references are silently dropped; the cast to H is unchecked.
			Object obj = cache.get(readInt(child, TARGET_KEY, 0));
			if(obj instanceof ConnectionEndpoint) {
				references.add((H)obj);
			}
		}
		to.setReferences(references);
		// valueOf throws IllegalArgumentException for an unknown name; MULTIPLY's name is passed
		// to readString as the fallback.
		to.setOperation(InteractionMethod.valueOf(
				readString(from, OPERATION_KEY, InteractionMethod.MULTIPLY.name())));
	}
}
