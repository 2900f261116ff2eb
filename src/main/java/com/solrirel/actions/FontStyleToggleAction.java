/*
 * Shares the toggle logic of the font style actions. Each subclass passes a getter and setter for
 * one Boolean style, a function picking the options binding that marks the action as selected, a
 * label and an icon. execute decides one target value for the whole selection and binds it on
 * every element as one change set. The action is enabled while text is not disabled in the
 * options.
 */
package com.solrirel.actions;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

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

/**
 * A font style of the selected elements (bold, italic, underline): sets it on all of them unless
 * all have it already, else clears it on all; one undoable step.
 */
public abstract class FontStyleToggleAction extends ContextAction {

	private final Function<StyledElement, Boolean> getter;
	private final BiConsumer<StyledElement, Boolean> setter;
	private final Function<OptionsModel, BooleanExpression> selected;
	private final LocalizedMessage translationKey;
	private final Icon icon;

	protected FontStyleToggleAction(EditorContext context, Function<StyledElement, Boolean> getter,
			BiConsumer<StyledElement, Boolean> setter, Function<OptionsModel, BooleanExpression> selected,
			LocalizedMessage translationKey, Icon icon) {
		super(context);
		this.getter = getter;
		this.setter = setter;
		this.selected = selected;
		this.translationKey = translationKey;
		this.icon = icon;
	}

	@Override
	protected ToggleAction execute(EditorContext context) {
		List<StyledElement> elements = context.getSelectedStyledElements();
		// A null style counts as not set. With three elements of which two are bold, value is true
		// and all three become bold; once all three are bold, value is false and all are cleared.
		boolean value = !elements.stream().allMatch(e -> Boolean.TRUE.equals(getter.apply(e)));
		ChangeSet changes = new ChangeSet();
		elements.forEach(e -> changes.add(new PropertyBinding<>(e, value, getter, setter)));
		// An empty selection makes allMatch true but adds no change, so null is returned.
		return changes.isEmpty() ? null : changes;
	}

	@Override
	protected ObservableBooleanValue enabledProperty(SemModelType type, OptionsModel options) {
		return options.textDisabled.not();
	}

	@Override
	protected BooleanExpression selectedBinding(EditorContext context, OptionsModel options) {
		return selected.apply(options);
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return translationKey;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}
}
