package com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ConstructItem;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class MeasurementModelUtil
{
    private MeasurementModelUtil()
    {
        // hidden
    }

    /**
     * Creates a change set that sets the node's measurement model type to the given type and adds a construct item
     * for each of the node's connections of the given role that this type requires.
     */
    public static Optional<ToggleAction> createModelForType(ModelNode node, com.solrirel.api.model.ModelElementType role, com.solrirel.api.model.ModelType type)
    {
        assert node.getModelType().hasCharacteristic(
            com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic.MAY_SWITCH_MEASUREMENT_MODE);

        ChangeSet changeSet = new ChangeSet();
        changeSet.add(PropertyBinding.bindMeasurementModelType(node, type));

        switch (type)
        {
        case FORMATIVE:
            node.outgoingConnections(true, role).stream().map(ConstructItem::new).forEach(changeSet::add);
            break;
        case REFLECTIVE:
            node.incomingConnections(true, role).stream().map(ConstructItem::new).forEach(changeSet::add);
            break;
        case MIXED:
            // for mixed models, always have both types of constructs
            node.outgoingConnections(true, role).stream().map(ConstructItem::new).forEach(changeSet::add);
            node.incomingConnections(true, role).stream().map(ConstructItem::new).forEach(changeSet::add);
            break;
        }
        return Optional.of(changeSet);
    }

    /**
     * Creates a change set that switches the node's measurement model to the inverted type, or to the reflective
     * type if none is set.
     */
    public static Optional<ToggleAction> createModel(ModelNode node, com.solrirel.api.model.ModelElementType role)
    {
        assert node.getModelType().hasCharacteristic(
            com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic.MAY_SWITCH_MEASUREMENT_MODE);
        com.solrirel.api.model.ModelType measurementModelType = node.getMeasurementModelType();
        return createModelForType(node, role, measurementModelType == null ? com.solrirel.api.model.ModelType.REFLECTIVE : measurementModelType.invert());
    }

    /**
     * Collects the changes that set the determined measurement model type on every variable of the given role whose
     * current type differs.
     */
    public static List<ToggleAction> collectModelChanges(com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument document, com.solrirel.api.model.ModelElementType structuralVariableRole,
        com.solrirel.api.model.ModelElementType constructRole)
    {
        List<ToggleAction> list = new ArrayList<ToggleAction>();
        for (ModelNode node : document.getVariablesOfRole(structuralVariableRole))
        {
            com.solrirel.api.model.ModelType modelType = com.solrirel.api.model.ModelType.determine(
                node.countConnected(true, new com.solrirel.api.model.ModelElementType[] { constructRole }),
                node.countIncomingOfType(true, constructRole));
            if (modelType == null || modelType == node.getMeasurementModelType())
            {
                continue;
            }
            list.add(PropertyBinding.bindMeasurementModelType(node, modelType));
        }
        return list;
    }
}
