package com.solrirel.licensing;

import javafx.beans.binding.ObjectExpression;
import javafx.beans.binding.StringExpression;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Tooltip;

import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.integrity4.ButtonStyler;

/**
 * Button that is used as toolbar entry.
 */
public final class ToolbarButton extends Button {

	public ToolbarButton(MenuAction action, boolean iconOnly) {
		if (iconOnly) {
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		}

		LocalizedMessage loc = action.getTranslationKey();
		StringExpression textBinding = action.getTextExpression();
		Icon staticIcon = action.getIcon();
		ObjectExpression<Icon> iconBinding = action.getGraphicExpression();

		ButtonStyler.apply(this, action);

		if (iconBinding != null) {
			iconBinding.addListener((observableValue, oldIcon, newIcon) -> setGraphic(newIcon.createNode()));
			if (iconBinding.get() != null)
				setGraphic(iconBinding.get().createNode());
		} else if (staticIcon != null) {
			setGraphic(staticIcon.createNode());
		}

		if (!iconOnly) {
			if (textBinding != null)
				textProperty().bind(textBinding);
			else if (loc != null)
				setText(loc.translation());
		}

		if (textBinding != null || loc != null) {
			var tooltip = new Tooltip();
			setTooltip(tooltip);
			if (textBinding != null)
				tooltip.textProperty().bind(textBinding);
			else if (loc != null)
				tooltip.setText(loc.translation());
		}

		var disable = action.disabledProperty();
		if (disable != null)
			disableProperty().bind(disable);

		setOnAction(event -> action.execute());
	}

}
