/*
 * Shows a JavaFX dialog with a scale-type combo box and optional minimum and maximum fields, each
 * bound to a property. When the dialog closes with apply, those values become a ScaleRange; cancel
 * gives null. buildContent and convertResult override hooks of the base dialog.
 */
package com.solrirel.client;

import com.solrirel.api.settings.ScaleType;
import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;
import com.solrirel.ui.dialog.BaseDialog;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ScaleEditDialog extends BaseDialog<ScaleRange> {

	/**
	 * All three properties start empty and are written only by the controls built in buildContent.
	 */
	private ObjectProperty<ScaleType> scale = new SimpleObjectProperty<>();
	private ObjectProperty<Double> min = new SimpleObjectProperty<>();
	private ObjectProperty<Double> max = new SimpleObjectProperty<>();

    public ScaleEditDialog() {
		super(Translation.ImportDataFileDialog_setup_scales, DialogAction.cancel, DialogAction.apply);
	}
	
	/**
	 * Values are read only on apply, and any of them may still be null if the user left it unset.
	 */
	protected ScaleRange createResult(DialogAction action) {
		if (action == DialogAction.apply) {
			return new ScaleRange(scale.get(), min.get(), max.get());
		}
		return null;
	}

	@Override
	protected void buildContent(VBox content) {
		// Passing the full double range as bounds lets the min and max fields take any finite
		// value, negative ones included.
		HBox box = new HBox(10, ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_scale, ControlFactory.createComboBox(ScaleType.forIndicatorScale(), scale, ScaleType::getDescription)),
				ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_min, ControlFactory.createNullableField(min, -Double.MAX_VALUE, Double.MAX_VALUE)),
				ControlFactory.createLabeledControl(Translation.ImportDataFileDialog_max, ControlFactory.createNullableField(max, -Double.MAX_VALUE, Double.MAX_VALUE)));
		box.setAlignment(Pos.CENTER_LEFT);
		content.getChildren().add(box);
	}
	
	@Override
	protected ScaleRange convertResult(DialogAction action) {
		// Delegates so the apply/cancel logic lives in one place.
		return createResult(action);
	}
	
}
