/*
 * Groups ToggleActions into one undoable step. Activation runs the actions in insertion order, and
 * undo walks them backwards, so each action is reverted in the state it left.
 */
package com.solrirel.U7pDh4gn4SwUebk.licensing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Several actions run as one undoable step: activating runs them in the order they were added,
 * undoing reverts them in reverse order.
 */
public class ChangeSet extends ToggleAction {

	/**
	 * Order matters, because later actions may depend on earlier ones.
	 */
	private final List<ToggleAction> actions = new ArrayList<>();

	/**
	 * A change set that does not require the model to be validated again (layout, style).
	 */
	public ChangeSet() {
		this(false);
	}

	/**
	 * @param structural <code>true</code> if the change alters the model structure, so the history
	 *            validates the model after it.
	 */
	public ChangeSet(boolean structural) {
		super(structural);
	}

	/**
	 * A structural change set made of the given actions.
	 */
	public ChangeSet(Collection<? extends ToggleAction> actions) {
		super(true);
		// The given actions are copied into this set's own list.
		this.actions.addAll(actions);
	}

	public ChangeSet add(ToggleAction action) {
		actions.add(action);
		return this;
	}

	public ChangeSet addAll(Collection<? extends ToggleAction> list) {
		actions.addAll(list);
		return this;
	}

	public boolean isEmpty() {
		return actions.isEmpty();
	}

	/**
	 * Runs the actions directly, outside of any history.
	 */
	public void execute() {
		// Goes through activate, so the base class handling around onActivate still applies.
		activate();
	}

	@Override
	protected void onActivate() {
		for (ToggleAction action : actions) {
			action.activate();
		}
	}

	@Override
	protected void onUndo() {
		// For example, actions added as A then B are undone as B then A.
		for (int i = actions.size() - 1; i >= 0; i--) {
			actions.get(i).undo();
		}
	}
}
