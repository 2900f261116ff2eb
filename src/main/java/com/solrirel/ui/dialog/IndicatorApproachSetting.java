package com.solrirel.ui.dialog;

import com.solrirel.api.model.IndicatorApproach;
import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;
import com.solrirel.ui.dialog.ControlFactory;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class IndicatorApproachSetting extends AbstractConfigurationDialog {

	private ObjectProperty<IndicatorApproach> indicatorApproach=new SimpleObjectProperty<>();

	public IndicatorApproachSetting(Connection modelConnector) {
		super(modelConnector);
		indicatorApproach.set(modelConnector.getGenericIndicatorApproach());
	}

	@Override
	protected void applyTo(ChangeSet changeSet, Connection connector) {
		changeSet.add(PropertyBinding.bindIndicatorApproach(connector, indicatorApproach.get()));
	}

	@Override
	protected void initFields() {
		this.addColumn(Translation.GenericIndicatorApproach,
				ControlFactory.createComboBox(IndicatorApproach.values(), indicatorApproach, false,
						IndicatorApproach::getTranslationKey), 2);
	}

}
