/*
 * Turns the editor's current selection into one change set holding an AddMarkerEdit for each
 * selected node that has the MAY_HAVE_MOVABLE_CHILDREN characteristic, with every edit bound to
 * the same AlignmentPosition. The accelerator, icon and translation key shown for the action all
 * come from that position, and whether it is enabled follows only the options' alignmentAvailable
 * flag.
 */
package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.api.model.AlignmentPosition;
import com.solrirel.api.model.SemModelType;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.U7pDh4gn4SwUebk.licensing.AddMarkerEdit;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.ui.KeyAccelerator;
import com.solrirel.licensing.actions.OptionsModel;

/**
 * Context action that adds a marker edit for every child that may have
 * movable children.
 */
public class AddMarkerContextAction extends ContextAction {

    /**
     * Set once in the constructor and shared by every edit this action creates, so all markers in
     * one run point to the same position.
     */
    private AlignmentPosition model;

    public AddMarkerContextAction(EditorContext editorContext, AlignmentPosition model) {
        super(editorContext);
        this.model = model;
    }

    @Override
    protected ToggleAction execute(EditorContext editorContext) {
        // Returned even when no selected node qualifies, so a selection without matching nodes
        // yields an empty change set rather than null.
        ChangeSet result = new ChangeSet();
        // create an edit for each child
        editorContext.getSelectedNodes(ModelCharacteristic.MAY_HAVE_MOVABLE_CHILDREN)
                .forEach(child -> {
                    result.add(new AddMarkerEdit(child, model));
                });
        return result;
    }

    @Override
    protected ObservableBooleanValue enabledProperty(
            SemModelType type, OptionsModel options) {
        // The semantic type is ignored, so the action is enabled exactly when the
        // alignmentAvailable flag is true.
        return options.alignmentAvailable;
    }

    @Override
    public KeyAccelerator getAccellerator() {
        return model.getAccellerator();
    }

    @Override
    public Icon getIcon() {
        return model.getIcon();
    }

    @Override
    public LocalizedMessage getTranslationKey() {
        return model.getTranslationKey();
    }

}
