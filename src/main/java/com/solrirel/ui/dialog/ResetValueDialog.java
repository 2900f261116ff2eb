/*
 * A NodeDialog for QUADRATIC_EFFECT nodes that adds no fields or changes of its own; the
 * constructor clears the error message right after the base constructor runs.
 */
package com.solrirel.ui.dialog;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class ResetValueDialog extends NodeDialog {

	public ResetValueDialog(ModelNode element) {
		super(element);
		assert element.getModelType() == ModelElementType.QUADRATIC_EFFECT;
        validateCaptions();
	}

    @Override
	protected void addExtraChanges(ChangeSet changeSet, ModelNode model) {
	}


	@Override
	protected void addExtraFields() {
	}	
	

	private void validateCaptions() {
		errorMessageProperty().set(null);
		
	}


	
}
