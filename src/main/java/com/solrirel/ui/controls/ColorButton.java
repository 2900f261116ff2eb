/*
 * Extends the JavaFX colour picker with a single change callback and with conversion between the
 * picked Color and a "#rrggbb" string.
 */
package com.solrirel.ui.controls;

import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.StyleBuilder;

/**
 * A colour swatch that opens a colour chooser; the colour chosen is kept as a web colour text
 * (e.g. "#ff8800") and a change callback runs after each choice of the user.
 */
public class ColorButton extends ColorPicker {

	private Runnable onChange;

	public ColorButton() {
		getStyleClass().addAll("button", "color-button");
		// The callback runs from the picker's action event; a null callback is skipped.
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
		// Each channel from 0 to 1 is scaled to 0..255, rounded and written as two hex digits, and
		// alpha is dropped. For example, red 1.0, green 0.533 and blue 0 give "#ff8800".
		return color == null ? null
				: String.format("#%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
						Math.round(color.getBlue() * 255));
	}

	/**
	 * A colour the theme gives (a looked-up colour such as "-fx-construct-background-color-def")
	 * shows as the colour it stands for.
	 */
	public void setWebColor(String webColor) {
		// An empty result from parseColor clears the picker, and getWebColor then answers null.
		setValue(StyleBuilder.parseColor(webColor).orElse(null));
	}
}
