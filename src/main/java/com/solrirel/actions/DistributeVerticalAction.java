/*
 * Sets every selected node after the first to the first node's height, keeping each node's own
 * width. All the bound changes are returned as one change set.
 */
package com.solrirel.actions;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Gives the selected nodes the height of the first of them (the counterpart of
 * {@link com.solrirel.ThDut9Ze6MafaTV.MatchWidthAction}); one undoable step.
 */
public class DistributeVerticalAction extends ContextAction {

	public DistributeVerticalAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		List<ModelNode> nodes = context.getSelectedNodes(null);
		// With fewer than two selected nodes there is nothing to match, so no change is returned.
		if (nodes.size() < 2) {
			return null;
		}
		ModelNode reference = nodes.get(0);
		ChangeSet changes = new ChangeSet();
		// The first node is skipped because it is the reference; each other node keeps its width
		// and takes reference.getHeight().
		nodes.stream().skip(1).forEach(n -> changes.add(
				PropertyBinding.bindElementValue(n, n.getBounds().withSize(n.getWidth(), reference.getHeight()))));
		return changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Enabled by the options model's canMatchWidth value.
		return options.canMatchWidth;
	}

	@Override
	public Icon getIcon() {
		return Icon.MATCH_HEIGHT;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_edit_match_height;
	}
}
