/*
 * Edits a model node's measurement model type and four text values. The text values are read from
 * the node's top, bottom, left and right connections as formatted strings. addExtraFields builds
 * the text fields and the measurement model combo box, all bound to the dialog's properties. When
 * changes are collected, addExtraChanges writes the properties back into a ChangeSet. The variance
 * and start value boxes are disabled when CBSEM latent variables point at the node or the type is
 * not reflective. Edits to either start value trigger revalidation.
 */
package com.solrirel.ui.dialog;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.api.model.ConfigValue;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.MeasurementModelUtil;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ParameterEditDialog extends NodeDialog {
    private ObjectProperty<ModelType> measurementModelType = new SimpleObjectProperty<>();
    private StringProperty varianceProperty = new SimpleStringProperty();
    private StringProperty startValueProperty = new SimpleStringProperty();
    private StringProperty meanOrInterceptProperty = new SimpleStringProperty();
    private StringProperty secondStartValueProperty = new SimpleStringProperty();
    /**
     * The text fields are kept because validateCaptions needs them. They stay null until
     * addExtraFields runs, and it creates them before registering the listeners that use them.
     */
    private TextField varianceField;
    private TextField startValueField;
    private TextField meanOrInterceptField;
    private TextField secondStartValueField;

    public ParameterEditDialog(ModelNode model) {
        super(model);

        measurementModelType.set(model.getMeasurementModelType());
        // The read and write sides are paired. Top goes to variance and is written with
        // bindElementConnector. Bottom goes to start value (bindElementAnchor), left goes to mean
        // or intercept (bindElementTarget), and right goes to the second start value
        // (bindElementRoute).
        varianceProperty.set(model.getTopConnection().format());
        startValueProperty.set(model.getBottomConnection().format());
        meanOrInterceptProperty.set(model.getLeftConnection().format());
        secondStartValueProperty.set(model.getRightConnection().format());
    }

    @Override
    protected void addExtraChanges(ChangeSet changeSet, ModelNode modelElement) {
        // Added only when createModelForType returns a value, and always ahead of the four text
        // bindings in the change set; the connections turned are those of the construct's own kind of indicators.
        MeasurementModelUtil.createModelForType(modelElement, modelElement.getModelType() == ModelElementType.GSCA_LATENT_VARIABLE
                ? ModelElementType.GSCA_STANDARD_MANIFEST_VARIABLE : ModelElementType.CBSEM_STANDARD_MANIFEST_VARIABLE, measurementModelType.get()).ifPresent(changeSet::add);

        // Each value is stored as raw text with ConfigValue.ofText, with no parsing here, so
        // whatever the user typed is passed on as is.
        changeSet.add(PropertyBinding.bindElementConnector(modelElement, ConfigValue.ofText(varianceProperty.get())));
        changeSet.add(PropertyBinding.bindElementAnchor(modelElement, ConfigValue.ofText(startValueProperty.get())));
        changeSet.add(PropertyBinding.bindElementTarget(modelElement, ConfigValue.ofText(meanOrInterceptProperty.get())));
        changeSet.add(PropertyBinding.bindElementRoute(modelElement, ConfigValue.ofText(secondStartValueProperty.get())));
    }

    // Disabled when latent variables point at this element or the model is not reflective
    private BooleanBinding createDisableBinding() {
        // The only dependency listed is measurementModelType. The binding is recomputed when that
        // property changes, while the incoming latent variable count is read only at those times.
        return Bindings.createBooleanBinding(() -> {
            // For example, a REFLECTIVE type with zero incoming CBSEM latent variables gives
            // false, so the fields are enabled. One incoming latent variable, or any type other
            // than REFLECTIVE, gives true, so they are disabled.
            return model.countIncomingOfType(true, ModelElementType.CBSEM_LATENT_VARIABLE) > 0L || measurementModelType.get() != ModelType.REFLECTIVE;
        }, measurementModelType);
    }

    @Override
    protected void addExtraFields() {
        varianceField = ControlFactory.createTextField(varianceProperty);
        startValueField = ControlFactory.createTextField(startValueProperty);

        VBox varianceBox = addLabeledControl(Translation.ConfigurationDialog_variance, varianceField, 175, true);
        // Each box gets its own binding from a separate createDisableBinding call. The mean or
        // intercept and second start value boxes below are never disabled.
        varianceBox.disableProperty().bind(createDisableBinding());
        VBox startValueBox = addLabeledControl(Translation.ConfigurationDialog_start_value, startValueField, 175, true);
        startValueBox.disableProperty().bind(createDisableBinding());
        addToPane(new HBox(5d, varianceBox, startValueBox));

        meanOrInterceptField = ControlFactory.createTextField(meanOrInterceptProperty);
        secondStartValueField = ControlFactory.createTextField(secondStartValueProperty);

        VBox meanOrInterceptBox = addLabeledControl(Translation.ConfigurationDialog_mean_or_intercept, meanOrInterceptField, 175, true);
        VBox secondStartValueBox = addLabeledControl(Translation.ConfigurationDialog_start_value, secondStartValueField, 175, true);
        addToPane(new HBox(5d, meanOrInterceptBox, secondStartValueBox));

        // The combo box offers every ModelType from All() and writes into measurementModelType,
        // which in turn re-evaluates both disable bindings.
        addRow(Translation.PathmodelEditor_measurement_model, ControlFactory.createComboBox(ModelType.All(), measurementModelType, ModelType::getDescription));

        // Only the two start value properties trigger validation. Changes to variance or mean or
        // intercept do not.
        startValueProperty.addListener((observable, oldValue, newValue) -> validateCaptions());
        secondStartValueProperty.addListener((observable, oldValue, newValue) -> validateCaptions());
    }

    private void validateCaptions() {
        // The error message is cleared before both start value fields are checked against their
        // properties.
        errorMessageProperty().set(null);
        updateFieldValidity(startValueField, startValueProperty);
        updateFieldValidity(secondStartValueField, secondStartValueProperty);
    }
}
