/*
 * Changes the font size of every selected styled element by the delta given at construction,
 * clamped at MIN_SIZE, and collects the new sizes in one change set. The sign of delta also picks
 * the label and the icon.
 */
package com.solrirel.actions;

import javafx.beans.value.ObservableBooleanValue;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.ThDut9Ze6MafaTV.ContextAction;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ToggleAction;
import com.solrirel.U7pDh4gn4SwUebk.model.StyledElement;
import com.solrirel.api.model.SemModelType;
import com.solrirel.licensing.actions.OptionsModel;
import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

/**
 * Makes the text of the selected elements larger or smaller by a number of points (never below
 * {@link #MIN_SIZE}); one undoable step.
 */
public class FontSizeAction extends ContextAction {

	/** The smallest font size the action sets. */
	public static final int MIN_SIZE = 1;

	private final int delta;

	public FontSizeAction(EditorContext context, int delta) {
		super(context);
		this.delta = delta;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		ChangeSet changes = new ChangeSet();
		for (StyledElement element : context.getSelectedStyledElements()) {
			Integer size = element.getFontSize();
			// Elements without a font size of their own are left out.
			if (size != null) {
				// Example: size 3 with delta -5 becomes max(1, -2) = 1, and size 10 with delta 2
				// becomes 12.
				changes.add(PropertyBinding.bindFontSize(element, Math.max(MIN_SIZE, size + delta)));
			}
		}
		// When no selected element had a size, null is returned instead of an empty change set.
		return changes.isEmpty() ? null : changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		return options.textDisabled.not();
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		// A delta of 0 or below counts as a decrease for both the label and the icon.
		return delta > 0 ? Translation.FontSizeHandler_increase_font_size : Translation.FontSizeHandler_decrease_font_size;
	}

	@Override
	public Icon getIcon() {
		return delta > 0 ? Icon.FONT_SIZE_INCREASE : Icon.FONT_SIZE_DECREASE;
	}
}
