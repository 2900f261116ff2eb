package com.solrirel.ThDut9Ze6MafaTV;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

public class MatchWidthAction extends ContextAction {

    public MatchWidthAction(final com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext context) {
        super(context);
    }

    @Override
    protected com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction execute(final com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext context) {
        final com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet c = new com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet();
        final List<com.solrirel.U7pDh4gn4SwUebk.model.ModelNode> nodes = context.getSelectedNodes(null);
        final com.solrirel.U7pDh4gn4SwUebk.model.ModelNode reference = nodes.get(0);
        nodes
            .stream()
            .skip(1L)
            .forEach(n -> c.add(com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding.bindElementValue(n, n.getBounds().withSize(reference.getWidth(), n.getHeight()))));
        return c;
    }

    @Override
    protected ObservableBooleanValue enabledProperty(final com.solrirel.api.model.SemModelType type, final com.solrirel.licensing.actions.OptionsModel model) {
        return model.canMatchWidth;
    }

    @Override
    public com.solrirel.licensing.icons.Icon getIcon() {
        return com.solrirel.licensing.icons.Icon.MATCH_WIDTH;
    }

    @Override
    public com.solrirel.licensing9.LocalizedMessage getTranslationKey() {
        return com.solrirel.licensing9.Translation.main_menu_edit_match_width;
    }
}
