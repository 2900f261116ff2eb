/*
 * Copies the selected model nodes into the shared COPIED property, which ModelPasteEntry reads.
 * execute collects the selected non-root nodes, converts the whole model into its stored diagram
 * form and narrows that diagram to those nodes with copyOf. It returns null, so the command stack
 * is never used.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.api.model.DiagramModel;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.SemModelType;
import com.solrirel.core.common.ModelFileService;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Copies the selected nodes of the model, with the connections among them, for
 * {@link ModelPasteEntry}. The model does not change.
 */
public class ModelCopyEntry extends ContextAction {

	/** What was copied last (in its stored form), null before the first copy. */
	static final ObjectProperty<DiagramModel> COPIED = new SimpleObjectProperty<>();

	public ModelCopyEntry(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		// Root nodes are left out; if nothing else is found, COPIED keeps its earlier value.
		List<ModelNode> nodes = context.findAll(ModelNode.class).stream()
				.filter(node -> node.getModelType() != ModelElementType.ROOT)
				.collect(Collectors.toList());
		if (!nodes.isEmpty()) {
			COPIED.set(copyOf(ModelFileService.getInstance().toDiagram(context.getModel()),
					nodes.stream().map(ModelNode::getId).collect(Collectors.toSet())));
		}
		return null;
	}

	/**
	 * @return The stored model with only the given nodes and the connections between them.
	 */
	static DiagramModel copyOf(DiagramModel diagram, Set<UUID> nodeIds) {
		// The diagram passed in is narrowed in place and returned, so the caller gets back the
		// same object.
		diagram.setNodes(diagram.getNodes().stream().filter(node -> nodeIds.contains(node.getId()))
				.collect(Collectors.toList()));
		// A connection stays only when both of its ends are kept. For example, with nodes A and B
		// kept and connections A-B and B-C, only A-B remains.
		diagram.setConnections(diagram.getConnections().stream()
				.filter(c -> nodeIds.contains(c.getSourceId()) && nodeIds.contains(c.getTargetId()))
				.collect(Collectors.toList()));
		return diagram;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		return options.nodesSelected.or(options.boxesSelected);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_edit_copy_resource;
	}

	@Override
	public Icon getIcon() {
		return Icon.COPY;
	}
}
