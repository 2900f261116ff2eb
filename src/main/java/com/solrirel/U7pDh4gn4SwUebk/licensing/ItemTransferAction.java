package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class ItemTransferAction extends ToggleAction {
	private ModelDocument store;
	private ModelNode item;

	public ItemTransferAction(ModelDocument node, ModelNode variable) {
		super(true);
		this.store = node;
		this.item = variable;
	}

	@Override
	protected void onActivate() {
		store.removeVariable(item);
	}

	@Override
	protected void onUndo() {
		store.addVariable(item);
	}

}
