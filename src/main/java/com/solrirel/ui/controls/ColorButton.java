package com.solrirel.ui.controls;

import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

/**
 * A colour swatch that opens a colour chooser; the colour chosen is kept as a web colour text
 * (e.g. "#ff8800") and a change callback runs after each choice of the user.
 */
public class ColorButton extends ColorPicker {

	private Runnable onChange;

	public ColorButton() {
		getStyleClass().addAll("button", "color-button");
		setOnAction(e -> {
			if (onChange != null) {
				onChange.run();
			}
		});
	}

	/**
	 * Runs after the user chose a colour.
	 */
	public void setOnChange(Runnable onChange) {
		this.onChange = onChange;
	}

	public String getWebColor() {
		Color color = getValue();
		return color == null ? null
				: String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
						Math.round(color.getBlue() * 255));
	}

	/**
	 * A colour the theme gives (a CSS lookup such as "-fx-construct-background-color-def") has no
	 * fixed value: the swatch then shows none.
	 */
	public void setWebColor(String webColor) {
		setValue(webColor == null || webColor.startsWith("-") ? null : Color.web(webColor));
	}
}
