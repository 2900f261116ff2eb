/*
 * A horizontal box holding a reset button, a percentage label and a 100-pixel slider ranging from
 * 10 to 400, all tied to one DoubleProperty.
 */
package com.solrirel.licensing;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

import com.solrirel.licensing9.Translation;
import com.solrirel.ui.dialog.ControlFactory;

/**
 * Slider with a reset button and a percentage label.
 */
public class PercentSliderBox extends HBox {

	/**
	 * Minimum percentage
	 */
	public static final int MIN_PERCENT = 10;
	/**
	 * Maximum percentage
	 */
	public static final int MAX_PERCENT = 400;


	private StringBinding percentText;

	public PercentSliderBox(DoubleProperty property) {
		super();
		// The label binding formats the value with no decimals and a percent sign, so 125.4 shows
		// as "125%".
		this.percentText = property.asString("%.0f%%");
		setSpacing(10);
		setAlignment(Pos.CENTER_RIGHT);

		Slider slider = new Slider();
		slider.setMinWidth(100);
		slider.setMaxWidth(100);
		slider.setMin(MIN_PERCENT);
		slider.setMax(MAX_PERCENT);
		slider.setShowTickLabels(false);
		slider.setShowTickMarks(false);
		// The binding is two-way, so the slider and any other writer of the property stay in sync.
		slider.valueProperty().bindBidirectional(property);

		final Button createButton = ControlFactory.createButton(Translation.common_reset, e -> {
			slider.setValue(100);
		});
		createButton.getStyleClass().addAll("small");
		// The reset button is disabled only while the value is exactly 100, which is the value
		// that reset sets.
		createButton.disableProperty().bind(slider.valueProperty().isEqualTo(100));

		getChildren().add(createButton);
		getChildren().add(ControlFactory.createLabel(percentText));
		getChildren().add(slider);
	}

}
