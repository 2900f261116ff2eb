package com.solrirel.U7pDh4gn4SwUebk.licensing;

/**
 * enabled is fixed at construction and has no setter. Subclasses act only through onActivate and
 * onUndo.
 */
public abstract class ToggleAction {
	private boolean enabled;

	public ToggleAction() {
		this(false);
	}

	public ToggleAction(boolean enabled) {
		this.enabled = enabled;
	}

	protected abstract void onActivate();

	protected abstract void onUndo();

	public final void activate() {
		onActivate();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public final void undo() {
		onUndo();
	}
}
