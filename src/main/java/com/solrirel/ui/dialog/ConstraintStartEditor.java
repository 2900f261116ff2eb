/*
 * Edits the two text values of a connection in a dialog. The constructor seeds two string
 * properties from the formatted top and bottom connections. initFields binds a text field to each
 * and disables whichever one the model type does not use. applyTo writes the current texts back to
 * the change set as two bindings.
 */
package com.solrirel.ui.dialog;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelCharacteristic;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

public class ConstraintStartEditor extends AbstractConfigurationDialog
{
	private StringProperty constraintProperty = new SimpleStringProperty();
	private StringProperty startValueProperty = new SimpleStringProperty();
	private TextField constraintField;
	private TextField startValueField;

	public ConstraintStartEditor(Connection connector)
	{
		super(connector);
		constraintProperty.set(connector.getTopConnection().format());
		startValueProperty.set(connector.getBottomConnection().format());
	}

	@Override
	protected void applyTo(ChangeSet changeSet, Connection connector)
	{
		// The constraint text is passed on as typed, with no check in this class.
		changeSet.add(PropertyBinding.bindConnectorLink(connector, com.solrirel.api.model.ConfigValue.ofText(constraintProperty.get())));
		changeSet.add(PropertyBinding.bindConnectorAnchor(connector, com.solrirel.api.model.ConfigValue.ofText(startValueProperty.get())));
	}

	@Override
	protected void initFields()
	{
		constraintField = ControlFactory.createTextField(constraintProperty);
		startValueField = ControlFactory.createTextField(startValueProperty);

		if (!model.getModelType().hasCharacteristic(ModelCharacteristic.USES_CONSTRAINTS))
		{
			constraintField.setDisable(true);
		}

		if (!model.getModelType().hasCharacteristic(ModelCharacteristic.USES_START_VALUES))
		{
			startValueField.setDisable(true);
		}
		else
		{
			// This listener is registered only when start values are used, so each edit reruns
			// number validation while a disabled field never triggers it.
			startValueProperty.addListener((observable, oldValue, newValue) -> resetStartValue());
		}

		addColumn(Translation.CbsemConnectionDialog_constraint, constraintField, 1);
		addColumn(Translation.CbsemConnectionDialog_start_value, startValueField, 1);
	}

	private void resetStartValue()
	{
		// Clears the previous message first, so a message left by an earlier value is dropped
		// before the check runs again.
		validationMessage().set(null);
		if (model.getModelType().hasCharacteristic(ModelCharacteristic.USES_START_VALUES))
		{
			validateNumber(startValueField, startValueProperty);
		}
	}

}
