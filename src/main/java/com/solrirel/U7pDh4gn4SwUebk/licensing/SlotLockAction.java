package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.core.model.ModelSlots;
import com.solrirel.api.model.Point;
import com.solrirel.license4.Assertions;

public final class SlotLockAction extends ToggleAction {
	private final ModelSlots manager;
	private final int index;
	private final Point token;

	public SlotLockAction(ModelSlots sourceManager, int index) {
		super(true);
		Assertions.assertNotNull(sourceManager);
		this.manager = sourceManager;
		this.index = index;
		token = manager.tokenAt(index);
	}

	@Override
	protected void onActivate() {
		manager.lock(index);
	}

	@Override
	protected void onRefresh() {
		manager.unlock(index, token);
	}

}
