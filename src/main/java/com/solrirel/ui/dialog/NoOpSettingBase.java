package com.solrirel.ui.dialog;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class NoOpSettingBase extends NodeDialog {

	public NoOpSettingBase(ModelNode node) {
		super(node);
	}

	@Override
	protected void addExtraChanges(ChangeSet changeSet, ModelNode modelNode) {

	}

	@Override
	protected void addExtraFields() {

	}

}
