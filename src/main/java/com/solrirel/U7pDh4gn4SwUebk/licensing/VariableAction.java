package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

//--- Aktion zum Hinzufügen einer Variablen
public final class VariableAction extends AppMain {

	private final ModelNode item;
	private final ModelDocument target;

	public VariableAction(ModelDocument target, ModelNode item) {
		super(true);

		this.target = target;
		this.item = item;
	}

	@Override
	protected void onActivate () {
		this.target.addVariable(this.item);
	}

	@Override
	protected void onUndo () {
		this.target.removeVariable(this.item);
	}
}
