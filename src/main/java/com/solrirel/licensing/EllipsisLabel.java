/*
 * A label that stays on one line, ends overflowing text with an ellipsis and gets depth 2. Its
 * text is either fixed or bound to a string expression. On mouse entry it measures the text's
 * natural width and installs a tooltip with the full text when that width exceeds 400px. Mouse
 * exit removes the tooltip again.
 */
package com.solrirel.licensing;

import static com.solrirel.ui.theme.effects.depth.DepthEffect.start;

import javafx.beans.binding.StringExpression;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

/**
 * Depth 2 ellipsis label. Shows tooltip, if text width > 400px
 * 
 */
public class EllipsisLabel extends Label {

	public EllipsisLabel(String title) {
		setText(title);
		initialize();
	}
	
	public EllipsisLabel(StringExpression expression) {
		textProperty().bind(expression);
		initialize();
	}

	private void initialize() {
		setWrapText(false);
		setTextOverrun(OverrunStyle.ELLIPSIS);
		start().setDepth(2).build().applyTo(this);

		setOnMouseEntered(e -> {
			String text = getText();
			var textWidth = measureTextWidth();
			if (textWidth > 400) {
				Tooltip.install(this, new Tooltip(text));
			}
		});
		setOnMouseExited(e -> Tooltip.uninstall(this, null));
	}

	/**
	 * Copies the label's style classes and inline style into a detached Text and returns the width
	 * of its local bounds. This width does not depend on how wide the label currently is.
	 */
	private double measureTextWidth() {
		Text text = new Text();
		getStyleClass().forEach(text.getStyleClass()::add);
		text.setStyle(getStyle());
		text.setText(getText());
		return text.getBoundsInLocal().getWidth();
	}
}
