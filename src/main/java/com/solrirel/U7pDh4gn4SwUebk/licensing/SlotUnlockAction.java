package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.api.model.Point;
import com.solrirel.license4.Assertions;

public final class SlotUnlockAction extends ToggleAction {
	private final Connection manager;
	private final int index;
	private final Point token;

	public SlotUnlockAction(Connection sourceManager, Point token, int index) {
		super(true);
		Assertions.assertNotNull(sourceManager);
		Assertions.assertNotNull(token);
		this.manager = sourceManager;
		this.token = token;
		this.index = index;
	}

	@Override
	protected void onActivate() {
		manager.addPoint(index, token);
	}

	@Override
	protected void onUndo() {
		manager.removePoint(index);
	}

}
