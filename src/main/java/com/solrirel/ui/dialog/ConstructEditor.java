/*
 * Dialog for a model node that adds two text fields, variance and start value, to what NodeDialog
 * provides. The constructor seeds two string properties from the node's formatted top and bottom
 * connections. addExtraFields binds the text fields to those properties, and addExtraChanges turns
 * their current text into two binding changes. When the node is not top-linked, both fields are
 * disabled and no changes are added.
 */
package com.solrirel.ui.dialog;

import com.solrirel.api.model.ConfigValue;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ConstructEditor extends NodeDialog {
	/**
	 * Backs the variance field and supplies the connector binding value.
	 */
	private StringProperty nameProperty;
	/**
	 * Backs the start value field and supplies the anchor binding value; it is the only property
	 * whose edits trigger revalidation.
	 */
	private StringProperty valueProperty;
	private TextField varianceField;
	private TextField startValueField;

	public ConstructEditor(ModelNode model) {
		super(model);
		this.nameProperty = new SimpleStringProperty();
		this.valueProperty = new SimpleStringProperty();
		nameProperty.set(model.getTopConnection().format());
		valueProperty.set(model.getBottomConnection().format());
	}

	@Override
	protected void addExtraChanges(ChangeSet changes, ModelNode model) {
		if (model.isTopLinked()) {
			// Both bindings take the raw text as entered, wrapped as text config values; for a
			// node that is not top-linked the change set is left untouched.
			changes.add(PropertyBinding.bindElementConnector(model, ConfigValue.ofText(nameProperty.get())));
			changes.add(PropertyBinding.bindElementAnchor(model, ConfigValue.ofText(valueProperty.get())));
		}
	}

	@Override
	protected void addExtraFields() {
		varianceField = ControlFactory.createTextField(nameProperty);
		startValueField = ControlFactory.createTextField(valueProperty);

		VBox stack = addLabeledControl(Translation.ConfigurationDialog_variance, varianceField, 175, true);
		VBox stack2 = addLabeledControl(Translation.ConfigurationDialog_start_value, startValueField, 175, true);
		addToPane(new HBox(5.0, new Node[]{stack, stack2}));

		// disable fields if construct is not linked
		stack2.setDisable(!model.isTopLinked());
		// Disabling the labelled containers greys out each label together with its field.
		stack.setDisable(!model.isTopLinked());

		// Each edit of the start value clears the error message and re-checks that field.
		valueProperty.addListener((obs, ov, nv) -> validateCaptions());
	}

	private void validateCaptions() {
		// Clearing first keeps an error from an earlier edit from lingering before the field's
		// validity is recomputed.
		errorMessageProperty().set(null);
		updateFieldValidity(startValueField, valueProperty);
	}
}
