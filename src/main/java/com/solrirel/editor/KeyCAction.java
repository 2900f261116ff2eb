/*
 * Turns the selected foldable nodes into one ChangeSet of flag bindings, which it returns as the
 * action's single change. It returns null when there is nothing to change.
 */
package com.solrirel.editor;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Key C: folds or unfolds the indicators of the selected foldable nodes (a folded node hides its
 * indicators and shows its fold marker instead). If any of them is unfolded, all are folded; else
 * all are unfolded. One undoable step.
 */
public class KeyCAction extends ContextAction {

	public KeyCAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		List<ModelNode> nodes = context.getSelectedNodes(ModelCharacteristic.FOLDABLE);
		if (nodes.isEmpty()) {
			// Null when no foldable node is selected.
			return null;
		}
		// True when any node's getIndicatorVisible is not exactly TRUE, null included; e.g. [TRUE,
		// null] gives true and [TRUE, TRUE] gives false.
		boolean fold = nodes.stream().anyMatch(n -> !Boolean.TRUE.equals(n.getIndicatorVisible()));
		ChangeSet changes = new ChangeSet();
		// Every node gets the same value, so a mixed selection ends up uniform, and all bindings
		// sit in one change set.
		nodes.forEach(n -> changes.add(PropertyBinding.bindElementFlag(n, fold)));
		return changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Enabled on any node selection, even one with no foldable node, in which case execute
		// returns null.
		return options.nodesSelected;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_view_hide_indicators;
	}
}
