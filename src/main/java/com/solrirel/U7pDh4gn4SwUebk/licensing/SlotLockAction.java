package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.api.model.Point;
import com.solrirel.license4.Assertions;

public final class SlotLockAction extends ToggleAction {
	private final Connection manager;
	private final int index;
	private final Point token;

	public SlotLockAction(Connection sourceManager, int index) {
		super(true);
		Assertions.assertNotNull(sourceManager);
		this.manager = sourceManager;
		this.index = index;
		token = manager.getPoint(index);
	}

	@Override
	protected void onActivate() {
		manager.removePoint(index);
	}

	@Override
	protected void onUndo() {
		manager.addPoint(index, token);
	}

}
