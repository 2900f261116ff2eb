/*
 * Base for editor actions. MenuAction.execute checks the disabled expression, asks the subclass
 * for a change and, when one comes back, passes it to the editor's command stack. The disabled
 * expression is the negation of the subclass's enabled condition, built once from the editor type
 * and selection state.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;

/**
 * A menu action of the model editor: it works on the editor's model and its change goes through
 * the editor's command stack, so that it can be undone. It is enabled while the condition the
 * subclass gives for the model type and the editor's options holds.
 */
public abstract class ContextAction extends MenuAction {

	protected final EditorContext context;
	/**
	 * Built lazily on first use and then kept, so enabledProperty is called at most once per
	 * action and every caller shares the same binding.
	 */
	private BooleanExpression disabled;

	protected ContextAction(EditorContext context) {
		this.context = context;
	}

	/**
	 * The change the action makes; null makes none (e.g. the action only selects, or its feature
	 * is locked).
	 */
	protected abstract ToggleAction execute(EditorContext context);

	/**
	 * While this holds the action can run.
	 */
	protected abstract ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options);

	/**
	 * True while the action's effect is in place (a toggle shows pressed); null for no toggle.
	 */
	protected BooleanExpression selectedBinding(EditorContext context, OptionsModel options) {
		return null;
	}

	/**
	 * Runs the action unless it is disabled (a key binding calls this whatever the menu shows).
	 */
	@Override
	public void execute() {
		BooleanExpression disabled = disabledProperty();
		if (disabled != null && disabled.get()) {
			return;
		}
		ToggleAction change = execute(context);
		// Null means no change: nothing reaches the command stack and no undo step is made.
		if (change != null) {
			context.commands().execute(change);
		}
	}

	@Override
	public BooleanExpression disabledProperty() {
		if (disabled == null) {
			// Editor type and selection state are read now, and later calls return this same
			// expression without reading them again.
			disabled = BooleanExpression
					.booleanExpression(enabledProperty(context.getEditor().getEditorType(), context.getSelectionState()))
					.not();
		}
		return disabled;
	}

	@Override
	public BooleanExpression getSelectedBinding() {
		return selectedBinding(context, context.getSelectionState());
	}
}
