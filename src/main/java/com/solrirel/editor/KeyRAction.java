/*
 * For each selected node that may switch its measurement mode, asks the registry for the
 * ConnectionRule of the node's model type. It adds the change that rule's findExisting returns, if
 * there is one. All changes go into one ChangeSet, which is returned only when it is not empty.
 */
package com.solrirel.editor;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.SemModelType;
import com.solrirel.core.factory.NodeFactoryRegistry;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing8.ConnectionRule;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Key R: switches the measurement model (reflective / formative) of the selected latent
 * variables whose type allows it, as the node step of their type builds the switch; one undoable
 * step.
 */
public class KeyRAction extends ContextAction {

	/**
	 * The default registry, created once per action and reused by every execute.
	 */
	private final NodeFactoryRegistry steps = NodeFactoryRegistry.defaults();

	public KeyRAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		// Built with true, unlike the change sets of KeyCAction and MoveAction.
		ChangeSet changes = new ChangeSet(true);
		for (ModelNode node : context.getSelectedNodes(ModelCharacteristic.MAY_SWITCH_MEASUREMENT_MODE)) {
			ConnectionRule step = steps.forType(node.getModelType());
			// Types with no registered rule are skipped, as are nodes for which findExisting
			// returns empty.
			if (step != null) {
				step.findExisting(context.getModel(), node).ifPresent(changes::add);
			}
		}
		return changes.isEmpty() ? null : changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Enabled on any node selection; execute returns null when no node qualifies.
		return options.nodesSelected;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_invert_measurement_model;
	}
}
