package com.solrirel.licensing.actions;

import com.solrirel.licensing.icons.Icon;
import javafx.beans.value.ObservableStringValue;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;


/**
 * Label that shows a decorative icon indicating, that there is a more detailed tooltip.
 *
 *
 */
public class TooltipLabel extends Label {

	/**
	 * Constructor.
	 *
	 * @param text The text to display on label.
	 */
	public TooltipLabel(final ObservableStringValue text) {
		// The text and the tooltip are bound to the same value, so both always show the same
		// string. The info icon marks that a tooltip exists.
		this.setGraphic(Icon.INFO.createNode());
		this.setMinWidth(10);
		this.setGraphicTextGap(7);
		this.textProperty().bind(text);
		this.setWrapText(false);

		final Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(text);
		this.setTooltip(tooltip);
	}

}
