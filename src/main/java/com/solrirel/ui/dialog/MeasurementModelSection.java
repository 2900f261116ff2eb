package com.solrirel.ui.dialog;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ModelType;
import com.solrirel.licensing9.Translation;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.editor.changes.LabelStyleUpdate;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelStyle;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.U7pDh4gn4SwUebk.ibNuZ12CJTZOKgL.connection.MeasurementModelUtil;
import com.solrirel.integrity5.Parameter;
import com.solrirel.ui.dialog.ControlFactory;

public class MeasurementModelSection extends NodeDialog {
	private ObjectProperty<ModelType> measurementModelType = new SimpleObjectProperty<>();
	private ObjectProperty<AlgorithmMode> weightingMode = new SimpleObjectProperty<>();
	private DoubleProperty reliability = new SimpleDoubleProperty();

	public MeasurementModelSection(ModelNode constraint) {
		super(constraint);
		// copy the current state

		measurementModelType.set(constraint.getMeasurementModelType());
		LabelStyle style = constraint.getLabelStyle();
		weightingMode.set(style.getMeasurementModelWeightingMode());
		reliability.set(style.getReliability());
	}

	@Override
	protected void addExtraChanges(ChangeSet changes, ModelNode constraint) {
		// update measurement model type
		MeasurementModelUtil.createModelForType(constraint, ModelElementType.STANDARD_MANIFEST_VARIABLE,
				measurementModelType.get()).ifPresent(changes::add);

		// update label style
		changes.add(new LabelStyleUpdate(constraint, style -> {
			style.setReliability(reliability.get());
			style.setMeasurementModelWeightingMode(weightingMode.get());
		}));
	}

	@Override
	protected ObservableValue<Boolean> disableCondition(BaseDialog.DialogAction action) {
		if (action == BaseDialog.DialogAction.apply) {
			return errorMessageProperty().isNotNull(); // cannot apply without selecting a model
		}
		return null;
	}

	@Override
	protected void addExtraFields() {
		BooleanBinding notFormativeModel = measurementModelType.isEqualTo(ModelType.FORMATIVE).not();
		// measurement model
		addRow(Translation.PathmodelEditor_measurement_model, ControlFactory.createComboBox(ModelType.WithoutMixed(),
				measurementModelType, ModelType::getDescription));

		// weighting mode
		addRowWithAction(Translation.PathmodelEditor_weighting_mode, Parameter.INDICATOR_WEIGHTING_MODE,
				ControlFactory.createComboBox(AlgorithmMode.values(), weightingMode, AlgorithmMode::getDescription));

		// reliability criterion
		Spinner<Double> spn = ControlFactory.createSpinner(reliability.get(), 0.001, 1, 0.1, reliability::set);
		spn.disableProperty().bind(notFormativeModel);
		addRowWithAction(Translation.PathmodelEditor_reliability, Parameter.RELIABILITY, spn);
	}

}
