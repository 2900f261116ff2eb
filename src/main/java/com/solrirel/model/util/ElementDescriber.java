/*
 * Builds a one-line description of a model document from its editor type and the sizes of its
 * variable and group lists. The group count is the number reported as connections, and a null
 * document gives "no model".
 */
package com.solrirel.model.util;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;

/**
 * Describes model elements for error reports: enough to tell which model a fault happened in,
 * without names the user gave.
 */
public final class ElementDescriber {

	private ElementDescriber() {
	}

	public static ElementDescriber create() {
		return new ElementDescriber();
	}

	/**
	 * @return The type of the model and how many variables and connections it has.
	 */
	public String forParent(ModelDocument document) {
		if (document == null) {
			return "no model";
		}
		return String.format("%s model with %d variables and %d connections", document.getEditorType(),
				document.getVariables().size(), document.getGroups().size());
	}
}
