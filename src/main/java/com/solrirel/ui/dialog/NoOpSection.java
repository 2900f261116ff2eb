package com.solrirel.ui.dialog;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class NoOpSection extends NodeDialog {

	public NoOpSection(ModelNode constraint) {
		super(constraint);
	}

	@Override
	protected void addExtraChanges(ChangeSet changes, ModelNode constraint) {
		// nothing extra
	}

	@Override
	protected void addExtraFields() {
		// nothing extra
	}

}
