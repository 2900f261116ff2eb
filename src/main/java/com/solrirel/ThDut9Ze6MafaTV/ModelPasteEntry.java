/*
 * Pastes the diagram held in ModelCopyEntry.COPIED into the current model. withNewIds makes a copy
 * with new ids and shifted positions, and the converter turns it into a temporary model document.
 * execute then moves its variables and connections into one change set of add commands, renaming
 * clashing constructs with unusedName. COPIED itself is only read, so the same copy can be pasted
 * again, each time with new ids.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddConnectionCommand;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.VariableAction;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.DiagramModel;
import com.solrirel.api.model.SemModelType;
import com.solrirel.api.model.StoredConnection;
import com.solrirel.api.model.StoredNode;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.crypto.ModelDiagramConverter;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Adds a copy of what {@link ModelCopyEntry} copied to the model, {@link #OFFSET} pixels right of
 * and below the original, with new ids; copied constructs get a name the model does not use yet.
 * Only a model of the type copied from takes it. One undoable step.
 */
public class ModelPasteEntry extends ContextAction {

	/** How far (in pixels) the copy lies right of and below the original. */
	public static final double OFFSET = 20;

	public ModelPasteEntry(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		DiagramModel copied = ModelCopyEntry.COPIED.get();
		ModelDocument model = context.getModel();
		// Nothing happens when nothing was copied or when the copy comes from another editor type.
		if (copied == null || copied.getEditorType() != model.getEditorType()) {
			return null;
		}
		ModelDocument pasted = new ModelDiagramConverter().convert(withNewIds(copied));
		// Names of the variables already in the model; the set grows with every pasted node.
		Set<String> names = model.getVariables().stream().map(ModelNode::getName).collect(Collectors.toSet());
		ChangeSet changes = new ChangeSet(true);
		for (ModelNode node : pasted.getVariables()) {
			// Each node is taken out of the temporary document before the add command for the
			// target model is built.
			pasted.removeVariable(node);
			// Only nodes with the LV characteristic are renamed; others keep their name even when
			// it is already taken.
			if (node.getModelType().hasCharacteristic(ModelCharacteristic.LV) && names.contains(node.getName())) {
				node.setName(unusedName(node.getName(), names));
			}
			// Adding the final name means two pasted constructs that share a name also end up with
			// different names.
			names.add(node.getName());
			changes.add(new VariableAction(model, node));
		}
		for (Connection connection : pasted.getGroups()) {
			pasted.removeGroup(connection);
			changes.add(new AddConnectionCommand(model, connection));
		}
		// An empty change set gives null, so no empty undo step is made.
		return changes.isEmpty() ? null : changes;
	}

	/**
	 * @return A copy of the stored model (through its stored form) with new ids, moved by
	 *         {@link #OFFSET}.
	 */
	static DiagramModel withNewIds(DiagramModel copied) {
		ModelDocument original = new ModelDiagramConverter().convert(copied);
		DiagramModel copy = ModelFileService.getInstance().toDiagram(original);
		Map<UUID, UUID> ids = new HashMap<>();
		for (StoredNode node : copy.getNodes()) {
			// Old id to new id, so the connections can be rewired to the renumbered nodes.
			// ModelCopyEntry keeps only connections between copied nodes, so each lookup finds its
			// node.
			UUID id = UUID.randomUUID();
			ids.put(node.getId(), id);
			node.setId(id);
			// For example, a node at (100, 40) lands at (120, 60).
			node.setX(node.getX() + OFFSET);
			node.setY(node.getY() + OFFSET);
		}
		for (StoredConnection connection : copy.getConnections()) {
			connection.setId(UUID.randomUUID());
			connection.setSourceId(ids.get(connection.getSourceId()));
			connection.setTargetId(ids.get(connection.getTargetId()));
		}
		return copy;
	}

	/**
	 * @return "name (2)", "name (3)", ...: the first one not in <code>names</code>.
	 */
	static String unusedName(String name, Set<String> names) {
		String candidate = name;
		// Starts at 2: with names {"Eta", "Eta (2)"}, the name "Eta" becomes "Eta (3)". A name not
		// in the set comes back unchanged.
		for (int i = 2; names.contains(candidate); i++) {
			candidate = name + " (" + i + ")";
		}
		return candidate;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		// Depends only on COPIED; the editor type is the one ContextAction passed when it built
		// the disabled expression.
		return Bindings.createBooleanBinding(
				() -> ModelCopyEntry.COPIED.get() != null && ModelCopyEntry.COPIED.get().getEditorType() == type,
				ModelCopyEntry.COPIED);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_edit_paste_resource;
	}

	@Override
	public Icon getIcon() {
		return Icon.PASTE;
	}
}
