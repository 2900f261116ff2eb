/*
 * Builds a node caption from the captions of two model nodes, in source-then-target order; the
 * class holds no state, and its private constructor prevents instances.
 */
package com.solrirel.editor.conflict;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Captions of the Gaussian copula nodes: a copula belongs to one structural connection, so its
 * caption names both constructs of it.
 */
public final class ConflictFormatter {

	private ConflictFormatter() {
	}

	/**
	 * A connection from "Price" to "Loyalty" yields "GC (Price -> Loyalty)".
	 */
	public static String formatConflict(ModelNode primary, ModelNode target) {
		return String.format("GC (%s -> %s)", primary.getCaption(), target.getCaption());
	}
}
