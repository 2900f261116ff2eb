/*
 * Renames the single selected node from an editor shown over it. execute asks RenameDialog for
 * text anchored at the node's screen centre and cleans it with NameEditModel.sanitizeName. An
 * accepted name becomes one ChangeSet that sets both the element text and the label. A null result
 * records nothing: this happens when the selection is not exactly one node, when no text comes
 * back, or when the cleaned name is empty or unchanged.
 */
package com.solrirel.actions;

import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.RenameDialog;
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
import com.solrirel.ui.Accelerator;
import com.solrirel.ui.dialog.NameEditModel;

/**
 * Renames the one selected node (F2): the name is edited in place over the node; the new name (and
 * caption) is one undoable step.
 */
public class ModelRenameEntry extends ContextAction {

	public ModelRenameEntry(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		List<ModelNode> nodes = context.getSelectedNodes(null);
		// Enablement only checks that nodes are selected, so a selection of two or more nodes
		// still gets here and is refused.
		if (nodes.size() != 1) {
			return null;
		}
		ModelNode node = nodes.get(0);
		// The filters drop a name that sanitizes to empty or equals the current one; renaming "A"
		// to "A" therefore adds no undo step.
		Optional<String> name = new RenameDialog(node.getName(), anchorOf(context, node)).awaitText()
				.map(NameEditModel::sanitizeName)
				.filter(StringUtils::isNotEmpty)
				.filter(text -> !text.equals(node.getName()));
		return name.map(text -> {
			// the caption (drawn inside the node in the exports) takes the new name too
			ChangeSet rename = new ChangeSet();
			rename.add(PropertyBinding.bindElementText(node, text));
			rename.add(PropertyBinding.bindElementLabel(node, text));
			return (ToggleAction) rename;
		}).orElse(null);
	}

	/**
	 * @return The screen position of the node's centre, where the name editor opens.
	 */
	private static Point2D anchorOf(EditorContext context, ModelNode node) {
		// Finds the view drawing this node by identity with its model element; when no element
		// matches, the editor itself is the anchor.
		Node view = context.getElementList().stream()
				.filter(element -> element.getModelElement() == node)
				.map(ModelContext::getNode)
				.findFirst().orElse(context);
		Bounds bounds = view.localToScreen(view.getBoundsInLocal());
		// localToScreen gives null when the view is not in a shown window, so the editor then
		// opens at the screen origin.
		return bounds == null ? new Point2D(0, 0) : new Point2D(bounds.getCenterX(), bounds.getCenterY());
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		return options.nodesSelected;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_edit_rename;
	}

	@Override
	public Icon getIcon() {
		return Icon.RENAME;
	}

	@Override
	public Accelerator getAccellerator() {
		return Accelerator.of(KeyCode.F2);
	}
}
