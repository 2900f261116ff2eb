package com.solrirel.U7pDh4gn4SwUebk.licensing;

/**
 * structural is fixed at construction and has no setter. Subclasses act only through onActivate and
 * onUndo.
 */
public abstract class ToggleAction {
	private boolean structural;

	public ToggleAction() {
		this(false);
	}

	public ToggleAction(boolean structural) {
		this.structural = structural;
	}

	protected abstract void onActivate();

	protected abstract void onUndo();

	public final void activate() {
		onActivate();
	}

	public boolean isStructural() {
		return structural;
	}

	public final void undo() {
		onUndo();
	}
}
