package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.core.model.ModelSlots;
import com.solrirel.api.model.Point;
import com.solrirel.license4.Assertions;

public final class SlotUnlockAction extends ToggleAction {
	private final ModelSlots manager;
	private final int index;
	private final Point token;

	public SlotUnlockAction(ModelSlots sourceManager, Point token, int index) {
		super(true);
		Assertions.assertNotNull(sourceManager);
		Assertions.assertNotNull(token);
		this.manager = sourceManager;
		this.token = token;
		this.index = index;
	}

	@Override
	protected void onActivate() {
		manager.unlock(index, token);
	}

	@Override
	protected void onRefresh() {
		manager.lock(index);
	}

}
