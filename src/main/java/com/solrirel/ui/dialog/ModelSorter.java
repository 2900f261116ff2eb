/*
 * A NodeDialog for a Gaussian copula node that adds no fields or changes, and can sort model nodes
 * by caption.
 */
package com.solrirel.ui.dialog;

import java.util.Collections;
import java.util.List;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

public class ModelSorter extends NodeDialog {


    public ModelSorter(ModelNode templateNode) {
        super(templateNode);
        // Checked only when assertions are enabled.
        assert templateNode.getModelType() == ModelElementType.GAUSSIAN_COPULA;
        validateCaptions();
    }

    @Override
    protected void addExtraChanges(ChangeSet changes, ModelNode targetNode) {
    }

    @Override
    protected void addExtraFields() {
    }

    public ModelNode[] sortModels(List<ModelNode> nodes) {
        // Sorts the caller's list in place by caption in String order, so the list passed in is
        // reordered too.
        Collections.sort(nodes, (t1, t2) -> t1.getCaption().compareTo(t2.getCaption()));
        return nodes.toArray(new ModelNode[nodes.size()]);
    }

    private void validateCaptions() {
    }

}
