package com.solrirel.actions;

import java.util.List;

import javafx.beans.binding.BooleanExpression;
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
 * Bold text of the selected elements: sets it on all of them unless all have it already, else clears it
 * on all; one undoable step.
 */
public class BoldAction extends ContextAction {

	public BoldAction(EditorContext context) {
		super(context);
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		List<StyledElement> elements = context.getSelectedStyledElements();
		boolean value = !elements.stream().allMatch(e -> Boolean.TRUE.equals(e.getFontBold()));
		ChangeSet changes = new ChangeSet();
		elements.forEach(e -> changes.add(new PropertyBinding<>(e, value, StyledElement::getFontBold, StyledElement::setFontBold)));
		return changes.isEmpty() ? null : changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		return options.textDisabled.not();
	}

	@Override
	protected BooleanExpression selectedBinding(EditorContext context, OptionsModel options) {
		return options.bold;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.PathModelEditorToolbar_bold;
	}

	@Override
	public Icon getIcon() {
		return Icon.BOLD;
	}
}
