/*
 * A NodeDialog with no extra fields or changes, so only what the NodeDialog base provides is shown
 * and applied.
 */
package com.solrirel.ui.dialog;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class SimpleConfigurationDialog extends NodeDialog {
	
	public SimpleConfigurationDialog(ModelNode element) {
		super(element);
	}

	@Override
	protected void addExtraChanges(ChangeSet changePackage, ModelNode model) {
	}

	@Override
	protected void addExtraFields() {
	}	
}
