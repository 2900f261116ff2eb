/*
 * Edits four values of a ModelNode, read from its top, bottom, left and right connections, through
 * two rows of text fields. Each field is bound to a StringProperty filled in the constructor; on
 * apply, addExtraChanges turns the texts into PropertyBindings on the ChangeSet. The top row is
 * disabled, and its values left out of the changes, unless the node's top is linked. Edits to the
 * start value or intercept rerun validateCaptions, which clears the error message and then checks
 * those two fields.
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
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class VarianceDialog extends NodeDialog {
	
	/**
	 * Created eagerly so the constructor can fill them before addExtraFields builds the controls.
	 */
	private StringProperty varianceValue = new SimpleStringProperty();
	private StringProperty startValue = new SimpleStringProperty();
	private StringProperty meanValue = new SimpleStringProperty();
	private StringProperty interceptValue = new SimpleStringProperty();
	
	private TextField varianceField;
	private TextField startValueField;
	private TextField meanField;
	private TextField interceptField;	

	
	public VarianceDialog(ModelNode element) {
		super(element);
        varianceValue.set(element.getTopConnection().format());
        startValue.set(element.getBottomConnection().format());
        meanValue.set(element.getLeftConnection().format());
        interceptValue.set(element.getRightConnection().format());

	}


    @Override
	protected void addExtraChanges(ChangeSet changeSet, ModelNode model) {
    	// Variance and start value are written only when the top is linked, matching the fields
    	// disabled in addExtraFields.
    	if (model.isTopLinked()) {
			changeSet.add(PropertyBinding.bindElementConnector(model, ConfigValue.ofText(varianceValue.get())));
			changeSet.add(PropertyBinding.bindElementAnchor(model, ConfigValue.ofText(startValue.get())));
		}		
		// Mean and intercept are written in every case, linked top or not.
		changeSet.add(PropertyBinding.bindElementTarget(model, ConfigValue.ofText(meanValue.get())));
		changeSet.add(PropertyBinding.bindElementRoute(model, ConfigValue.ofText(interceptValue.get())));
	}


	@Override
	protected void addExtraFields() {
		varianceField = ControlFactory.createTextField(varianceValue);
        startValueField = ControlFactory.createTextField(startValue);				
		var captionFieldTop = addLabeledControl(Translation.ConfigurationDialog_variance,
				varianceField, 175, true);
		var topLeftCaptionField = addLabeledControl(Translation.ConfigurationDialog_start_value, startValueField, 175, true);
		addToPane(new HBox(5, captionFieldTop, topLeftCaptionField));
		// The link state is read once here, so the disable state does not follow later changes to
		// it.
		topLeftCaptionField.setDisable(!model.isTopLinked());
		captionFieldTop.setDisable(!model.isTopLinked());
        

        
        
        meanField = ControlFactory.createTextField(meanValue);
        interceptField = ControlFactory.createTextField(interceptValue);
		var captionFieldLeft = addLabeledControl(Translation.ConfigurationDialog_mean_or_intercept,
		        meanField, 175, true);
		var leftCaptionField = addLabeledControl(Translation.ConfigurationDialog_start_value, interceptField, 175, true);
		addToPane(new HBox(5, captionFieldLeft, leftCaptionField));   
		
		// Attached after the fields exist, so the constructor's initial values trigger no
		// validation; edits to variance or mean are not checked.
		startValue.addListener((obs, o, n) -> validateCaptions());
		interceptValue.addListener((obs, o, n) -> validateCaptions());
	}
	
	private void validateCaptions() {
		// The error is cleared before both fields are checked again.
		errorMessageProperty().set(null);
		updateFieldValidity(startValueField, startValue);
		updateFieldValidity(interceptField, interceptValue);
	}
	

}
