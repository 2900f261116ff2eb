package com.solrirel.codesigning;

import java.util.List;

import com.solrirel.api.model.InteractionMethod;
import com.solrirel.api.model.ModelElementType;

/**
 * Composite variable whose references are DataColumnVariable objects. Both constructors pass
 * GENERIC_MANIFEST_VARIABLE upward. Only the full constructor sets caption, location, references
 * and operation, so the no-argument form leaves the references and the operation null.
 */
final class ManifestVariable extends CompositeVariable<DataColumnVariable> {
	
	ManifestVariable() {
		super(ModelElementType.GENERIC_MANIFEST_VARIABLE);
	}
	
	ManifestVariable(final String caption, final double x, final double y,
			final List<DataColumnVariable> dataColumnReferences, final InteractionMethod operation) {
		super(ModelElementType.GENERIC_MANIFEST_VARIABLE,caption, x, y, dataColumnReferences, operation);
	}
}
