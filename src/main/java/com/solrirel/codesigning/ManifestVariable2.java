/*
 * Is a composite variable whose references are ConnectionEndpoint values, with its own model
 * element type.
 */
package com.solrirel.codesigning;

import com.solrirel.api.model.ModelElementType;

/**
 * A composite manifest variable whose references may be any endpoints of the diagram (not only
 * data columns, as in {@link ManifestVariable}).
 */
final class ManifestVariable2 extends CompositeVariable<ConnectionEndpoint> {

	ManifestVariable2() {
		// Always uses the generic manifest variable element type.
		super(ModelElementType.GENERIC_MANIFEST_VARIABLE);
	}
}
